package mobilepay.lib;

/**
 * The grouping of American Express numbers (15 digits starting 34 or 37).
 */
class SpacingRule extends CardNumberFormatter.GroupSpec {
	private final CcbDialogBuilder builder;

	SpacingRule(CcbDialogBuilder builder, int[] groups) {
		super(groups);
		this.builder = builder;
	}

	@Override
	boolean matches(String chars) {
		// The groups apply only to numbers that isAmexCard accepts.
		return CcbDialogBuilder.isAmexCard(chars);
	}
}

/*
 * Mutable, serializable holder for one payment offering: display texts, message templates and
 * patterns, price fields and opt-in fields, all filled through setters. Besides plain accessors,
 * getText and computeAmount derive the text shown to the user. When calculateAmount is set,
 * amountText is parsed as an integer, scaled by creditRate and floored, and the result replaces
 * the first match of amountText in template. template has to be set before getText is used, and
 * amountText too if scaling is wanted.
 */
package payment.lib.model;

import java.io.Serializable;

import mobilepay.lib.Log2;

public class PaymentDetails implements Serializable
{
    private String        serviceName;

    private String        productName;

    private String        price;

    private boolean       enabled;

    private String        description;

    private String        imageUrl;

    private String        thumbnailUrl;

    private String        shortText;

    private String        amountText;

    private String        fullText;

    /**
     * This is the text that getText returns, and the part of it that matches amountText is the
     * part replaced by the scaled amount.
     */
    private String        template;

    private String        confirmText;

    /**
     * The three *Text fields below hold display strings, and the *Pattern fields hold fragments
     * that callers compare against message text.
     */
    private String        optinText;

    private String        errorText;

    private String        failedText;

    private String        confirmPattern;

    private String        failedPattern;

    private String        optinPattern;

    private boolean       cancellable;

    /**
     * Defaults to true, so scaling by creditRate applies unless it is switched off.
     */
    private boolean       calculateAmount = true;

    /**
     * Multiplier that computeAmount applies to amountText. The default of 1.0 leaves an integer
     * amount unchanged.
     */
    private double        creditRate      = 1.0;

    private String        iconUrl;

    private String        keyword;

    private String        shortcode;

    private String        priceCode;

    private String        priceAmount;

    private String        priceCurrency;

    private String        optinKeyword;

    private String        optinMtPattern;

    private String        optinShortcode;

    private String        optinMoPattern;
    
	public void setTemplate( final String temp )
	{
		template = temp;
	}

	public void setConfirmText( final String confText )
    {
		confirmText = confText;
	}

	public void setOptinText( final String optText )
    {
		optinText = optText;
	}

	public void setErrorText( final String errText )
    {
		errorText = errText;
	}

	public void setFailedText( final String fText )
    {
		failedText = fText;
	}

	public void setConfirmPattern( final String confPattern )
    {
		confirmPattern = confPattern;
	}

	public void setFailedPattern(final String pattern)
	{
		failedPattern = pattern;
	}

	public void setOptinPattern( final String optPattern )
	{
		optinPattern = optPattern;
	}

	public boolean isEnabled()
	{
		return enabled;
	}

	public double getCreditRate()
	{
		return creditRate;
	}

	public boolean isCalculateAmount()
	{
		return calculateAmount;
	}

	@Override
    public String toString()
    {
        return null;
    }
	
	/**
	 * Returns template with its first match of amountText replaced by the value from
	 * computeAmount. replaceFirst treats amountText as a regular expression, so a plain run of
	 * digits matches itself. When calculateAmount is false or amountText is null, template is
	 * returned unchanged. Example: template "Get 10 coins", amountText "10" and creditRate 1.5
	 * give "Get 15 coins".
	 */
	public String getText()
	{
		if( calculateAmount && amountText != null )
		{
			final String calculatedAmount = computeAmount();
			// On a parse failure computeAmount returns amountText itself, so the replacement
			// leaves the text the same.
			if( calculatedAmount != null )
				return template.replaceFirst( amountText, calculatedAmount );
		}

		return template;
	}

	/**
	 * When calculateAmount is false, amountText is returned as given. Otherwise amountText is
	 * parsed as an int, multiplied by creditRate and floored: "7" with a rate of 1.5 gives 10.5,
	 * which becomes "10". A value such as "7.5", or a null amountText, fails to parse; the failure
	 * is logged and amountText is returned unchanged.
	 */
	public String computeAmount()
	{
		if( !calculateAmount )
			return amountText;

		try
		{
			final int amount = Integer.parseInt( amountText );
			// Math.floor rounds down before the int cast, so 10 * 0.99 = 9.9 gives "9" and never
			// rounds up to "10".
			return Integer.toString( (int)Math.floor( amount * creditRate ) );
		}
		catch( final NumberFormatException e )
		{
			Log2.Logger.error( "Failed to parse credit amount." );
		}

		return amountText;
	}

	public String getServiceName()
    {
        return serviceName;
    }

    public String getProductName()
    {
        return productName;
    }

    public String getPrice()
    {
        return price;
    }

    public String getDescription()
    {
        return description;
    }

    public String getImageUrl()
    {
        return imageUrl;
    }

    public String getThumbnailUrl()
    {
        return thumbnailUrl;
    }

    public String getShortText()
    {
        return shortText;
    }

    public String getFullText()
    {
        return fullText;
    }

    public String getConfirmText()
    {
        return confirmText;
    }

    public String getOptinText()
    {
        return optinText;
    }

    public String getErrorText()
    {
        return errorText;
    }

    public boolean isCancellable()
    {
        return cancellable;
    }

    public String getFailedText()
    {
        return failedText;
    }

    public String getConfirmPattern()
    {
        return confirmPattern;
    }

    public String getFailedPattern()
    {
        return failedPattern;
    }

    public String getOptinPattern()
    {
        return optinPattern;
    }


	public void setServiceName(final String serviceName)
	{
		this.serviceName = serviceName;
	}

	public void setProductName(final String productName)
	{
		this.productName = productName;
	}

	public void setPrice(final String price)
	{
		this.price = price;
	}

	public void setDescription(final String description)
	{
		this.description = description;
	}

	public void setImageUrl(final String imageUrl)
	{
		this.imageUrl = imageUrl;
	}

	public void setThumbnailUrl(final String thumbnailUrl)
	{
		this.thumbnailUrl = thumbnailUrl;
	}

    public void setIconUrl(final String iconUrl)
    {
        this.iconUrl = iconUrl;
    }

    public void setShortText(final String shortText)
	{
		this.shortText = shortText;
	}

	public void setAmountText(final String amountText)
	{
		this.amountText = amountText;
	}

	public void setFullText(final String fullText)
	{
		this.fullText = fullText;
	}

	public void setEnabled(final boolean enabled)
	{
		this.enabled = enabled;
	}

	public void setCancellable(final boolean cancellable)
	{
		this.cancellable = cancellable;
	}

	public void setCalculateAmount(final boolean calculateAmount)
	{
		this.calculateAmount = calculateAmount;
	}

	public void setCreditRate(final double creditRate)
	{
		this.creditRate = creditRate;
	}
    
	public String getKeyword()
	{
		return keyword;
	}

	public void setKeyword(final String keyword)
	{
		this.keyword = keyword;
	}

	public String getShortcode()
	{
		return shortcode;
	}

	public void setShortcode(final String shortcode)
	{
		this.shortcode = shortcode;
	}

	public String getPriceCode()
	{
		return priceCode;
	}

	public void setPriceCode(final String priceCode)
	{
		this.priceCode = priceCode;
	}

	public String getPriceAmount()
	{
		return priceAmount;
	}

	public void setPriceAmount(final String priceAmount)
	{
		this.priceAmount = priceAmount;
	}

	public String getPriceCurrency()
	{
		return priceCurrency;
	}

	public void setPriceCurrency(final String priceCurrency)
	{
		this.priceCurrency = priceCurrency;
	}

	public String getOptinKeyword()
	{
		return optinKeyword;
	}

	public void setOptinKeyword(final String optinKeyword)
	{
		this.optinKeyword = optinKeyword;
	}

	public String getOptinMtPattern()
	{
		return optinMtPattern;
	}

	public void setOptinMtPattern(final String optinMtPattern)
	{
		this.optinMtPattern = optinMtPattern;
	}

	public String getOptinShortcode()
	{
		return optinShortcode;
	}

	public void setOptinShortcode(final String optinShortcode)
	{
		this.optinShortcode = optinShortcode;
	}

	public String getOptinMoPattern()
	{
		return optinMoPattern;
	}

	public void setOptinMoPattern(final String optinMoPattern)
	{
		this.optinMoPattern = optinMoPattern;
	}
}

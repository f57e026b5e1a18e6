/*
 * Copies a payment message's fields once into public final fields, the same set the payment
 * screen's result extras carry. A null message fails with a NullPointerException at the first
 * getter call.
 */
package mp;

import payment.lib.model.Message;

/**
 * A payment as the calling app sees it.
 */
public class PaymentResponse {
	public final int billingStatus;
	public final long messageId;
	public final String serviceId;
	public final String productName;
	public final String userId;
	public final String priceAmount;
	public final String priceCurrency;
	public final String creditAmount;
	public final String creditName;
	public final String paymentCode;

	public PaymentResponse(Message message) {
		billingStatus = message.getBillingStatus();
		messageId = message.getId();
		serviceId = message.getServiceId();
		// The product comes from the message itself, while the screen's result extras take the
		// screen's own product name.
		productName = message.getProduct();
		userId = message.getUserId();
		priceAmount = message.getPriceAmount();
		priceCurrency = message.getPriceCurrency();
		creditAmount = message.getCreditAmount();
		creditName = message.getCreditName();
		paymentCode = message.getRequestId();
	}
}

/*
 * Builds a digital voucher order from the store's digital settings. The private constructor copies
 * the source id, bin and card design, using the refund design when isRefund is set. The public
 * constructors then add either a ready list of items with the sales rep's name, or one item made
 * from a single recipient.
 */
package jpos.voucher.vii;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Orders digital gift vouchers, sent to their recipients by email.
 */
@XmlRootElement(name = "newOrderRequest")
public class NewOrderRequest extends Request
{
    private String sourceId;
    private String mailOrderBin;
    private String cardDesign;
    private String reference;
    private String salesRepFirstName;
    private String salesRepSurname;

    /**
     * Each order item is written as its own repeated item element, with no wrapper element named
     * after the field.
     */
    @XmlElement(name = "item")
    private List<ViiOrderItem> items = new ArrayList<>();

    NewOrderRequest()
    {
    }

    public NewOrderRequest(ViiConfig config, List<ViiOrderItem> orderItems, String salesRepFirstName, String salesRepSurname)
    {
        // Passes no reference and isRefund true, so an order built from a list always gets the
        // refund card design.
        this(config, null, true);
        this.items.addAll(orderItems);
        this.salesRepFirstName = salesRepFirstName;
        this.salesRepSurname = salesRepSurname;
    }

    public NewOrderRequest(ViiConfig config, String recipientName, String recipientSurname, String recipientEmail, String message, double amount, String reference, double quantity, boolean isRefund)
    {
        this(config, reference, isRefund);
        // The single item has 0 for both local indexes; these are not sent, because ViiOrderItem
        // marks them transient.
        this.items.add(new ViiOrderItem(0, 0, recipientName, recipientSurname, recipientEmail, message, amount, quantity));
    }

    private NewOrderRequest(ViiConfig config, String reference, boolean isRefund)
    {
        super(config);
        // The config must have digital settings; without them this line fails with a
        // NullPointerException.
        ViiDigitalConfig digital = config.getDigitalConfig();
        this.sourceId = digital.getSourceId();
        this.mailOrderBin = digital.getMailOrderBin();
        this.cardDesign = isRefund ? digital.getDigitalRefundCardDesign() : digital.getCardDesign();
        this.reference = reference;
    }

    /**
     * @return the card number logged with the request: none, as VII gives the number with the order.
     */
    public String getCardNumber()
    {
        return "";
    }

    public List<ViiOrderItem> getItems()
    {
        return items;
    }
}

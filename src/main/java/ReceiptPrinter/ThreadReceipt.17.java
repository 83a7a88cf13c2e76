package ReceiptPrinter;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.MessageFormat;
import jpos.SP;
import jpos.SqlQuery;
import jpos.StringUtils;
import jpos.SystemSettings;
import jpos.custorder.DeliveryInfo;
import jpos.pay.PayType;
import jpos.pay.PayTypes;
import jpos.voucher.VoucherType;
import jpos.voucher.VoucherUtils;

public class ThreadReceipt extends Thread {
  private Connection conn = null;
  private int maxProdCodeLen;
  private int maxProdDescriptLen;
  private IOErrorHandler errorHandler;

  private void printReturnSignature(PrintReceipt printer) {
    if (SystemSettings.getInstance().getBoolean(SystemSettings.SystemSetting.EXTENDED_SIGNATURE_PANEL_ON_RETURN_DOCKETS)) {
      printer.Feed(1);
      printer.PrintString("\u001B\u0007");
      String label = SP.getRS("Customer_Signature");
      printer.PrintString(label + " " + printer.repeatChar('.', printer.getLineWidth() - label.length() - 1) + "\n");

      printer.Feed(1);

      label = SP.getRS("Customer_Address");
      printer.PrintString(label + " " + printer.repeatChar('.', printer.getLineWidth() - label.length() - 1) + "\n");

      printer.Feed(1);
      printer.PrintString(printer.repeatChar('.', printer.getLineWidth()) + "\n");
      printer.Feed(1);

      label = SP.getRS("Contact_Phone_Number");
      printer.PrintString(label + " " + printer.repeatChar('.', printer.getLineWidth() - label.length() - 1) + "\n");

      printer.Feed(1);

      label = SP.getRS("Date_1");
      printer.PrintString(label + " " + printer.repeatChar('.', printer.getLineWidth() - label.length() - 1) + "\n");

      printer.Feed(1);

      label = SP.getRS("Salesperson_Sign_Print");
      printer.PrintString(label + " " + printer.repeatChar('.', printer.getLineWidth() - label.length() - 1) + "\n");

      printer.Feed(1);

      label = SP.getRS("Authorised_Sign_Print");
      printer.PrintString(label + " " + printer.repeatChar('.', printer.getLineWidth() - label.length() - 1) + "\n");

      printer.Feed(1);
      printer.PrintString("\u001B\u0005");
    } else {
      printer.Feed(1);
      printer.PrintString("\u001B\u0007");
      String label = SP.getRS("Customer_Signature");
      printer.PrintString(label + " " + printer.repeatChar('.', printer.getLineWidth() - label.length() - 1) + "\n");

      printer.Feed(1);

      label = SP.getRS("Salesperson_Signature");
      printer.PrintString(label + " " + printer.repeatChar('.', printer.getLineWidth() - label.length() - 1) + "\n");

      printer.Feed(1);

      label = SP.getRS("Date_1");
      printer.PrintString(label + " " + printer.repeatChar('.', printer.getLineWidth() - label.length() - 1) + "\n");

      printer.Feed(1);
      printer.PrintString("\u001B\u0005");
    }
  }

  private void printEftDets(PrintReceipt printer, String eftDets) {
    if (!eftDets.equals("")) {
      printer.PrintString("\u001B\u0005");
      printer.PrintString("________________________________________________________\n", PrintReceipt.DocketFormat.LONG_ONLY);
      printer.Feed(1);
      printer.PrintString(eftDets);
      printer.PrintString("________________________________________________________\n", PrintReceipt.DocketFormat.LONG_ONLY);
    }
  }

  /**
   * Wrap the specified {@link String} to fit within the allowed
   * width. By specifying the maximum and minimum width, the method
   * can step back along the length of the text until it finds a
   * space where a newline should be inserted. When no space is
   * found, the word is broken with a hyphen.
   *
   * @param text
   *          The String to wrap
   *
   * @param minWidth
   *          The minimum position within the String to wrap when
   *          seeking a space
   *
   * @param maxWidth
   *          The position to wrap the String
   *
   * @return A copy of the original String where newlines have
   *         been added prior to maxWidth, or the original String
   *         when it already fits or the parameters are invalid.
   */
  private String WrapText(String text, int minWidth, int maxWidth) {
    if (minWidth < 0 || maxWidth < 1 || maxWidth < minWidth || StringUtils.nullToEmpty(text).length() <= maxWidth) {
      return text; // Nothing to wrap or invalid parameters
    }

    StringBuilder sb = new StringBuilder();
    int pos = 0;
    while (pos < text.length()) {
      boolean wordWrapped = false; // Whether a space was found to break at
      for (int i = maxWidth; i >= minWidth; i--) { // Scan backwards along the text
        if (text.charAt(pos + i) == ' ') {
          // Text goes to next line at next character
          sb.append(text.substring(pos, pos + i) + "\n");
          pos += (i + 1); // Skip the space
          wordWrapped = true;
          break;
        }
      } // of for

      if (!wordWrapped) {
        // Wrap will be applied in the middle of a word
        sb.append(text.substring(pos, pos + maxWidth - 1) + "-\n");
        pos = pos + maxWidth - 1;
      }

      // Append the rest once it fits on one line
      if ((text.length() - pos) <= maxWidth) {
        sb.append(text.substring(pos, text.length()));
        break;
      }
    }
    return sb.toString();
  }

  private String TruncateTransferDetails(String sStyleCode, String sStyleName, String sClrName, String sSizeVal, int width) {

    int length = sStyleCode.length() + sStyleName.length() + sClrName.length() + sSizeVal.length();

    if (length > width && sStyleCode.length() > maxProdCodeLen) {
      length = (length - sStyleCode.length()) + maxProdCodeLen;
      sStyleCode = sStyleCode.substring(0, maxProdCodeLen);
    }

    int disLength = maxProdCodeLen > 10 ? 10 : 15;

    if (length > width && sStyleName.length() > disLength) {
      length = (length - sStyleName.length()) + disLength;
      sStyleName = sStyleName.substring(0, disLength);
    }

    if (length > width && sClrName.length() > disLength) {
      length = (length - sClrName.length()) + disLength;
      sClrName = sClrName.substring(0, disLength);
    }

    if (length > width) {
      sSizeVal = sSizeVal.substring(0, sSizeVal.length() - length + width);
    }

    return sStyleCode + sStyleName + sClrName + sSizeVal + " ";
  }

  private void printDeliveryAddress(PrintReceipt printer, long vhidx) {
    String sCityStateAndPC;
    DeliveryInfo deliveryInfo = new DeliveryInfo();
    deliveryInfo.populateFromDatabase(vhidx);

    if (deliveryInfo.getDeliveryOption() == DeliveryInfo.DeliveryOptions.DELIVERY || deliveryInfo.getDeliveryOption() == DeliveryInfo.DeliveryOptions.SPLIT) {
      printer.PrintString("\u001B\u0001");
      printer.PrintString("\u001B\u0007");
      printer.PrintString(SP.getRS("Deliver_To") + "\n");
      printer.PrintString("\u001B\u0005");

      if (deliveryInfo.getContactName().length() > 0) {
        printer.PrintString(printer.FormatLeft(deliveryInfo.getContactName(), 56));
      }

      if (deliveryInfo.getAddressLine1().length() > 0) {
        printer.PrintString(printer.FormatLeft(deliveryInfo.getAddressLine1(), 56));
      }

      if (deliveryInfo.getAddressLine2().length() > 0) {
        printer.PrintString(printer.FormatLeft(deliveryInfo.getAddressLine2(), 56));
      }

      sCityStateAndPC = "";

      if (deliveryInfo.getCity().length() > 0) {
        sCityStateAndPC = deliveryInfo.getCity();
      }

      if (deliveryInfo.getState().length() > 0) {
        sCityStateAndPC = sCityStateAndPC + (sCityStateAndPC.equals("") ? "" : " ") + deliveryInfo.getState();
      }

      if (deliveryInfo.getPostcode().length() > 0) {
        sCityStateAndPC = sCityStateAndPC + (sCityStateAndPC.equals("") ? "" : " ") + deliveryInfo.getPostcode();
      }

      if (sCityStateAndPC.length() > 0) {
        printer.PrintString(printer.FormatLeft(sCityStateAndPC, 56));
      }

      if (deliveryInfo.getCountry().getName().length() > 0) {
        printer.PrintString(printer.FormatLeft(deliveryInfo.getCountry().getName(), 56));
      }

      if (deliveryInfo.getPhone().length() > 0) {
        printer.PrintString(printer.FormatLeft(SP.getRS("Ph_") + " " + deliveryInfo.getPhone(), 56));
      }

      if (deliveryInfo.getDeliveryMethod() != null && deliveryInfo.getDeliveryMethod().getName().length() > 0) {
        printer.PrintString(printer.FormatLeft(MessageFormat.format(SP.getRS("Delivery_Method_x"), deliveryInfo.getDeliveryMethod().getName()), 56));
      }

      printer.PrintString("________________________________________________________\n", PrintReceipt.DocketFormat.LONG_ONLY);
    }
  }

  private double getTotalPromoVoucherPayments(long vhidx) {
    try (SqlQuery sql = new SqlQuery(conn, "SELECT P.PAYMENT_NUMBER, P.PAYMENT_AMOUNT, P.PAYMENT_TYPEIDX " +
      "FROM RET_TRANP P WHERE P.\"ACTIVE\" = 1 and P.PAYMENT_NUMBER IS NOT NULL AND P.VHIDX = " + vhidx)) {
      PayType payType;
      double promoPayments = 0;
      while (sql.next()) {
        payType = null;
        try {
          payType = PayTypes.getPayType(sql.getLong("PAYMENT_TYPEIDX"));
        } catch (Exception ignored) {
        }

        if (payType != null && payType.isVoucher) {
          VoucherType type = VoucherUtils.getVoucherType(sql.getString("PAYMENT_NUMBER"));
          if (type != null && type.getIssueType() == VoucherType.IssueType.PROMO) {
            promoPayments += sql.getDouble("PAYMENT_AMOUNT");
          }
        }
      }
      return promoPayments;
    } catch (SQLException e) {
      errorHandler.setError(e);
    }
    return 0.0;
  }

  private double adjustTaxForPromoVouchers(double totalSaleIncTax, double totalTax, double totalPromoVoucher) {
    if (totalSaleIncTax == 0.0) {
      return totalTax;
    }

    return totalTax - ((totalTax / totalSaleIncTax) * totalPromoVoucher);
  }

  private int getMaxProdDescLen(String input) {
    return Math.min(maxProdDescriptLen, input.length());
  }
}

import java.util.Vector;

/**
 * Billing that pays messages, so a test can pass the activation wall and buy in the SMS shops. It
 * pays the first paidMessages messages and refuses the rest, and records each message it pays as
 * "fee:part".
 */
public class PaidBilling extends SmsService {
   public final Vector sent = new Vector();
   public int paidMessages = Integer.MAX_VALUE;

   public boolean sendMessage(int fee, int part, boolean confirm) {
      if (sent.size() >= paidMessages) {
         return false;
      }

      sent.addElement(fee + ":" + part);
      return true;
   }
}

/**
 * Stand-in for the SMS fee billing service, which is not part of this game and is not rebuilt
 * here. It knows each fee's price and how many messages it takes, and answers every send as
 * unpaid, so the activation wall and the SMS purchases stay closed.
 */
public class SmsService {
   /**
    * Yuan per fee 100..111: 100 is 5000 coins, 101 is 1000 coins, 102..108 are items 2..8 of the
    * item shop, 109 is the activation fee, 110 and 111 are unused. Each message costs one yuan.
    */
   private static final int[] prices = new int[]{3, 1, 2, 2, 2, 2, 2, 2, 2, 4, 1, 1};

   public int getPrice(int fee) {
      return prices[fee - 100];
   }

   public int getMessageCount(int fee) {
      return getPrice(fee);
   }

   /**
    * Sends message part of a fee. No message leaves this machine, so the fee is never paid.
    */
   public boolean sendMessage(int fee, int part, boolean confirm) {
      return false;
   }
}

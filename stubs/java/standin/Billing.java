// Stands in for the payment services (Alipay, Tenpay, mobile-phone billing) that DZChargeDlg hands a
// payment to: it takes no money and always answers unpaid.
package standin;

public class Billing {
	public interface IPayListener {
		void onPayResult(boolean paid);
	}

	// method: "alipay", "tenpay" or "mmb"; dqb: the amount bought
	public static void pay(String method, int dqb, IPayListener listener) {
		listener.onPayResult(false);
	}
}

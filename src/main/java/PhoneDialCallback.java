/*
 * Dials a number confirmed in a text form. It keeps only the '+' and digit characters of the
 * trimmed value and passes a "tel:" URI to the MIDlet's platformRequest. A null value, or one with
 * no such characters, does nothing; for example, " (010) 1234-5 " becomes "tel:01012345". If no
 * connection handles the URI, its message is shown.
 */
import javax.microedition.io.ConnectionNotFoundException;

final class PhoneDialCallback implements ResultCallback {
    PhoneDialCallback(final SearchResultPage page) {
    }

    public final void onResult(final int code, final String value,
            final Object tag) {
        if (value != null) {
            final String num = value.trim();
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < num.length(); i++) {
                final char ch = num.charAt(i);
                // number or '+'
                if (ch == '+' || ch >= '0' && ch <= '9') {
                    sb.append(ch);
                }
            }
            final String dstNum = sb.toString();
            if (!"".equals(dstNum)) {
                try {
                    final String tel = "tel:" + dstNum;
                    GameApp.midlet.platformRequest(tel);
                } catch (final ConnectionNotFoundException e) {
                    Utils.showMessage(e.getMessage());
                    e.printStackTrace();
                }
            }
        }
    }
}

package norvizo.com.google.android.mms.pdu;

import android.content.Context;

import com.google.android.mms.pdu.GenericPdu;
import com.google.android.mms.pdu.PduHeaders;
import com.google.android.mms.pdu.SendConf;

/**
 * The framework's PduComposer, which also composes an M-Send.conf: its message type, transaction
 * id (when set), MMS version, response status and message id (when set). Every other type is
 * composed by the framework's.
 */
public class PduComposer extends com.google.android.mms.pdu.PduComposer {

	private final GenericPdu pdu;

	public PduComposer(Context context, GenericPdu pdu) {
		super(context, pdu);
		this.pdu = pdu;
	}

	@Override
	public byte[] make() {
		if (pdu.getMessageType() != PduHeaders.MESSAGE_TYPE_SEND_CONF) {
			return super.make();
		}
		SendConf sendConf = (SendConf) pdu;
		appendOctet(PduHeaders.MESSAGE_TYPE);
		appendOctet(PduHeaders.MESSAGE_TYPE_SEND_CONF);
		if (sendConf.getTransactionId() != null) {
			appendOctet(PduHeaders.TRANSACTION_ID);
			appendTextString(sendConf.getTransactionId());
		}
		appendOctet(PduHeaders.MMS_VERSION);
		appendShortInteger(sendConf.getMmsVersion());
		appendOctet(PduHeaders.RESPONSE_STATUS);
		appendOctet(sendConf.getResponseStatus());
		if (sendConf.getMessageId() != null) {
			appendOctet(PduHeaders.MESSAGE_ID);
			appendTextString(sendConf.getMessageId());
		}
		return mMessage.toByteArray();
	}
}

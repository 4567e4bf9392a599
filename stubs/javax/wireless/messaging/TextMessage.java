package javax.wireless.messaging;

/** Stand-in for the WMA text message (only the members the game calls). */
public interface TextMessage extends Message {
	String getPayloadText();

	void setPayloadText(String text);
}

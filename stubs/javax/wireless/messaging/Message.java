package javax.wireless.messaging;

/** Stand-in for the WMA message (JSR-120), which MicroEmulator lacks. */
public interface Message {
	String getAddress();
}

// Stand-in for the phone's messaging API (WMA), which no registry serves: only what the game calls.
package javax.wireless.messaging;

/**
 * The WMA interface also has getPayloadText, which this stub omits.
 */
public interface TextMessage extends Message {
    void setPayloadText(String data);
}

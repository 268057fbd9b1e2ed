// Stand-in for the socket.io client's acknowledge handle of a received event. The client behind this
// stand-in answers no acknowledgements, so callbacks receive null.
package fw.io.socket;

public interface Acknowledge {
}

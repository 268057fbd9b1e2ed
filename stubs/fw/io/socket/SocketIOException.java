// Stand-in for the socket.io client's error: a connection or transport failure.
package fw.io.socket;

public class SocketIOException extends Exception {

    SocketIOException(String message, Throwable cause) {
        super(message, cause);
    }
}

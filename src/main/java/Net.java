import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.net.Socket;

// socket helpers for Serveur; an IOException comes out as an UncheckedIOException
public class Net {

  public static ServerSocket createServer(int port) {
    try {
      return new ServerSocket(port);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  public static Socket acceptConnection(ServerSocket serveur) {
    try {
      return serveur.accept();
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  // flushes on every println: sendToAll makes a new writer per message and never flushes
  public static PrintWriter connectionOut(Socket socket) {
    try {
      return new PrintWriter(socket.getOutputStream(), true);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  public static BufferedReader connectionIn(Socket socket) {
    try {
      return new BufferedReader(new InputStreamReader(socket.getInputStream()));
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }
}

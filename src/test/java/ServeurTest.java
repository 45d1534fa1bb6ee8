/*
 * Runs Serveur in a daemon thread on a fresh local port before each test and drives it through
 * real sockets, checking replies to the sender and broadcasts to the other client. Client connects
 * by retrying until the server listens, then talks line by line through Net's writer and reader.
 * logIn brings two clients to the logged-in state and consumes every welcome, so later reads see
 * only the next message.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

@Timeout(10)
class ServeurTest {
  private int port;

  @BeforeEach
  void start() throws IOException {
    // The port is released before Serveur binds it, so the server thread may not be listening yet
    // when a Client connects.
    try (ServerSocket free = new ServerSocket(0)) {
      port = free.getLocalPort();
    }
    Thread server = new Thread(() -> new Serveur().run(port));
    server.setDaemon(true);
    server.start();
  }

  class Client {
    Socket socket;
    PrintWriter out;
    BufferedReader in;

    Client() throws Exception {
      while (socket == null) {
        try {
          socket = new Socket("127.0.0.1", port);
        } catch (ConnectException e) {
          Thread.sleep(20);
        }
      }
      // A missing reply makes readLine fail after five seconds instead of hanging.
      socket.setSoTimeout(5000);
      out = Net.connectionOut(socket);
      in = Net.connectionIn(socket);
    }

    /**
     * Returns the next line on this connection, which is the sender's own copy when the command is
     * broadcast.
     */
    String ask(String line) throws IOException {
      out.println(line);
      return in.readLine();
    }
  }

  // a reply to bob proves the server registered him before alice's welcome is broadcast
  void logIn(Client alice, Client bob) throws IOException {
    assertEquals("Expecting LOGIN command", bob.ask("HELLO"));
    assertEquals("Welcome alice", alice.ask("LOGIN alice"));
    assertEquals("Welcome alice", bob.in.readLine());
    assertEquals("Welcome bob", bob.ask("LOGIN bob"));
    assertEquals("Welcome bob", alice.in.readLine());
  }

  @Test
  void logInWelcomesEveryone() throws Exception {
    Client alice = new Client();
    assertEquals("Expecting LOGIN command", alice.ask("HELLO"));
    assertEquals("Expecting LOGIN command", alice.ask("LOGIN"));
    logIn(alice, new Client());
  }

  @Test
  void sendReachesEveryone() throws Exception {
    Client alice = new Client(), bob = new Client();
    logIn(alice, bob);
    assertEquals("alice: hello world", alice.ask("SEND hello world"));
    assertEquals("alice: hello world", bob.in.readLine());
    assertEquals("alice: ", alice.ask("SEND"));
    assertEquals("alice: ", bob.in.readLine());
  }

  @Test
  void logOutClosesTheConnection() throws Exception {
    Client alice = new Client(), bob = new Client();
    logIn(alice, bob);
    assertEquals("Bye Bye alice", alice.ask("LOGOUT"));
    assertEquals("Bye Bye alice", bob.in.readLine());
    // Null means end of stream: the server closed alice's connection after LOGOUT.
    assertNull(alice.in.readLine());
    assertEquals("bob: still here", bob.ask("SEND still here"));
    // Ending bob's output should make the server close his connection too.
    bob.socket.shutdownOutput();
    assertNull(bob.in.readLine());
  }

  @Test
  void unknownCommandAnswersTheSenderAlone() throws Exception {
    Client alice = new Client(), bob = new Client();
    logIn(alice, bob);
    assertEquals("Unknown Command: FOO", alice.ask("FOO bar"));
    assertEquals("Unknown Command: ", alice.ask(""));
    assertEquals("alice: hi", alice.ask("SEND hi"));
    assertEquals("alice: hi", bob.in.readLine());
  }
}

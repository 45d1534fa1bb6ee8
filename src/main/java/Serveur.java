/*
 * A line-based chat server: the accept loop records each socket in a shared queue and starts one
 * Communicate thread for it. Each thread first requires a "LOGIN name" line, then broadcasts SEND
 * text to every queued socket until LOGOUT, end of stream or an I/O error closes its socket.
 * Closed sockets leave the queue only when a later broadcast reaches them.
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Scanner;
import java.util.concurrent.ConcurrentLinkedQueue;

public class Serveur {

  /**
   * Shared by the accept loop and every client thread, so it must tolerate concurrent adds,
   * removes and iteration.
   */
  private ConcurrentLinkedQueue<Socket> allClients = new ConcurrentLinkedQueue<Socket>();

  class Communicate extends Thread {
    private Socket client;
    private String login = null;

    public Communicate(Socket client) {
      this.client = client;
    }

    // send the message to every connected client, dropping closed sockets
    public void sendToAll(String s) {
      System.out.println(s);
      // The queue's iterator is weakly consistent, so removing a closed socket mid-loop does not
      // throw.
      for (Socket socket : allClients) {
        if (socket.isClosed()) {
          allClients.remove(socket);
        } else {
          Net.connectionOut(socket).println(s);
        }
      }
    }

    @Override
    public void run() {
      PrintWriter writer = Net.connectionOut(this.client);
      BufferedReader reader = Net.connectionIn(this.client);

      try {
        // A bare "LOGIN" is rejected because the second hasNext fails. End of stream breaks out
        // here, and the next loop then reads null again and closes.
        while (this.login == null) {
          String s = reader.readLine();
          if (s == null) {
            break;
          }
          Scanner scanner = new Scanner(s);
          scanner.useDelimiter(" ");
          if (scanner.hasNext() && scanner.next().equals("LOGIN") && scanner.hasNext()) {
            this.login = scanner.next();
            sendToAll("Welcome " + this.login);
          } else
            writer.println("Expecting LOGIN command");
        }

        while (true) {
          String s = reader.readLine();
          if (s == null) {
            this.client.close();
            break;
          }
          Scanner scanner = new Scanner(s);
          scanner.useDelimiter(" ");
          if (scanner.hasNext()) {
            String cmd = scanner.next();
            if (cmd.equals("SEND")) {
              // substring(5) drops "SEND " (four letters plus a space), so "SEND hi" broadcasts
              // "hi" and a bare "SEND" broadcasts an empty message.
              sendToAll(this.login + ": " + (s.length() > 5 ? s.substring(5) : ""));
            } else if (cmd.equals("LOGOUT")) {
              sendToAll("Bye Bye " + this.login);
              this.client.close();
              return;
            } else {
              writer.println("Unknown Command: " + cmd);
            }
          } else {
            // Reached for an empty line, which yields no token.
            writer.println("Unknown Command: " + s);
          }
        }
      } catch (IOException e) {
        try {
          this.client.close();
        } catch (IOException ignored) {
        }
      }
    }
  }

  public void run(int port) {
    final ServerSocket serveur = Net.createServer(port);
    Socket client;
    while (true) {
      client = Net.acceptConnection(serveur);
      allClients.add(client);
      Communicate conversation = new Communicate(client);
      conversation.start();
    }
  }

  public static void main(String[] args) {
    // A missing or non-numeric first argument throws before any socket is opened.
    new Serveur().run(Integer.parseInt(args[0]));
  }
}

/*
 * Runs at JVM shutdown and writes a sys.pcc marker into the working directory, which the Cards_2
 * constructor deletes again at startup.
 */
package Cards;

import java.io.FileWriter;

public class ShutdownHook extends Thread {
  @Override
  public void run() {
    try {
      FileWriter writer = new FileWriter(System.getProperty("user.dir") + "/" + "sys.pcc");
      writer.write("Cards not running.");
      writer.close();
     
    } catch(Exception e) {
      e.printStackTrace();
    }
  }
}

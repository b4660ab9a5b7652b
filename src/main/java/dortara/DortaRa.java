package dortara;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.channels.FileLock;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

public class DortaRa {

    /**
     * Serial Port Profile service UUID.
     */
    private final static UUID uuid = new UUID("1101", true);
   
    /**
     * Connection files
     */
    private static File writeFile;
    private static File readFile;
    
    /**
     * If the command read from the file is this one, close the connection.
     */
    private final static String cmd_EXIT = "EXIT";
    
    /**
     * The paths and filenames.
     */
    private final static String rootPath = "C:/Temp";
    private final static String readFileName = "/BTsend.txt";
    private final static String writeFileName = "/BTreceive.txt";
    
    
    /**
     * Read and write from files. 
     * 
     * @param args the command line arguments
     */
    public static void main(String[] args) throws IOException {
        
        //Initialize files for inputs and outputs.
        writeFile = new File(rootPath + writeFileName);
        readFile = new File(rootPath + readFileName);
        
        // Set the local device to be discoverable.
        LocalDevice.getLocalDevice().setDiscoverable(DiscoveryAgent.GIAC);
        
        // Open server url
        String conString = ("btspp://localhost:" + uuid + ";name=BluetoothTest");
        
        // Open the service notifier
        StreamConnectionNotifier streamConnNotifier = (StreamConnectionNotifier) Connector.open(conString);
        
        /* Automatically close bluetooth after 15 minutes, in case client is can't contact properly here. */
        Timer t = new Timer();
        // Fires after 900000 ms (15 minutes). If no client has connected by then, the whole
        // program exits.
        t.schedule(new InactivityTask(), 900000);

        // Blocks until a client connects to the advertised Serial Port Profile service.
        StreamConnection connection = streamConnNotifier.acceptAndOpen();
        
        // When this runs, a bluetooth client is available.
        RemoteDevice dev = RemoteDevice.getRemoteDevice(connection);
        // Stops the pending exit once a client has connected, so an active session is not cut off
        // at the 15-minute mark.
        t.cancel();
        System.out.println("Connection with: " + "address:" + dev.getBluetoothAddress() + " name: " + dev.getFriendlyName(true));
        
        /* Initialize streams and wait for data to write and write it when it is available. */
        OutputStream BTos = connection.openOutputStream();
        PrintWriter BTwriter = new PrintWriter(new OutputStreamWriter(BTos));

        InputStream BTis = connection.openInputStream();
        BufferedReader BTreader = new BufferedReader(new InputStreamReader(BTis));
        
        
        /* While the connection is running, check input and output queues. */
        boolean keepConnection = true;
        while(keepConnection) {
            
            // Check the instruction queue and send data if it trys to write.
            String msg = readFromFile();            
            // An empty or locked command file gives a single space, which is sent too, so the client
            // always has a message to answer.
            if(msg.length() > 0) writeToBluetooth(BTwriter, msg.toCharArray());

            // Check and write read data back to the appropriate file.
            String read = readFromBluetooth(BTreader);
            // Writes client data to the result file only when something was received. Nothing
            // means the client closed the connection, which ends the loop.
            if(read.length() > 0) writeToFile(read);
            else keepConnection = false;
           
            // Close connection and end loop if the EXIT command was read from the file
            if(msg.equals(cmd_EXIT)) {
                keepConnection = false;
                // Clears the command file so EXIT is not picked up again on the next start.
                clearCommandFile();
            }

        }
        
        // When the above is out of the loop, close all streams and files.
        BTos.close();
        BTwriter.close();
        BTis.close();
        BTreader.close();
        streamConnNotifier.close();        
    }

    
    /**
     * Gets the data the client sends
     * 
     * @param BTreader
     * @return
     * @throws IOException 
     */
    private static String readFromBluetooth(BufferedReader BTreader) throws IOException {
        String s = "";
        char[] read = new char[1000];            
        // Blocks until the client sends at least one character. So each loop pass waits on the
        // client, even when the command file has nothing new. At end of stream it returns -1, and
        // the method returns an empty string.
        int readAmount = BTreader.read(read);
        
        if(readAmount > 0) {
            // Only the first readAmount characters are valid. For example, 5 chars read gives
            // substring(0,5), dropping the unused slots of the 1000-char buffer.
            String readString = new String(read);
            s = readString.substring(0,readAmount);            
        }
        
        return s;
    }
    
    
    /**
     * Writes data to the connected bluetooth client
     * 
     * @param BTpw
     * @param chars
     * @throws IOException 
     */
    private static void writeToBluetooth(PrintWriter BTpw, char[] chars) throws IOException {
        if(chars.length > 0) {
            BTpw.write(chars);
            BTpw.flush();
        }
    }
    
    
    /**
     * Gets commands that the user sends.
     * 
     * @return
     * @throws IOException 
     */
    private static String readFromFile() throws IOException {
        /* Check if file exists, and if it doesn't, create it. */
        if(!readFile.exists()) {
            // Creates the root folder, with any missing parent folders, before creating the command file inside it.
            File f = new File(rootPath);
            if(!f.exists()) f.mkdirs();
            readFile.createNewFile();            
        }
        
        String readString = " ";
        /* We lock/unlock file access from each other-programs. */
        FileInputStream fis = new FileInputStream(readFile);
        // Takes a shared lock on the first 1000 bytes, the same size as the read buffer. It
        // returns null if another process holds a conflicting lock, and the read is then skipped
        // for this pass.
        FileLock lock = fis.getChannel().tryLock(0, 1000, true);
        
        /* If lock is not null we know the file is free. */
        if(lock != null) {
      
            // Read the file.
            InputStreamReader isr = new InputStreamReader(fis);
            BufferedReader reader = new BufferedReader(isr);
            char[] read = new char[1000];
            int readBytes = reader.read(read);
            // Releases the lock right after reading, so the other program can write the next
            // command.
            lock.release();
            
            // If data was read correctly, parse it to string.
            if(readBytes > 0) {
                readString = new String(read);
                readString = readString.substring(0,readBytes);
            }
            
            // Close streams and locks.
            lock.close();
            isr.close();
            reader.close();
        
        }
        fis.close();
        
        return readString;
    }

    
    /**
     * Writes results from bluetooth client.
     * 
     * @param write
     * @throws IOException 
     */
    private static void writeToFile(String write) throws IOException {
        /* Create file if doesn't exist. */
        if(!writeFile.exists()) writeFile.createNewFile();
        
        while(true) try {
            // Same logic introduced in msg receiving on sending.
            FileOutputStream fos = new FileOutputStream(writeFile);
            OutputStreamWriter osw = new OutputStreamWriter(fos);
            BufferedWriter writer = new BufferedWriter(osw);
            // Waits for an exclusive lock, so the other program never reads a half-written result.
            FileLock lock = fos.getChannel().lock();
            
            /* Write to file, replacing its previous content. */
            writer.write(write);
            writer.flush();
            lock.release();
            lock.close();
            writer.close();
            osw.close();
            fos.close();
            return;
        
        } catch(FileNotFoundException ex) {
            // Retries whenever the file cannot be opened, for example while another program holds
            // it. The loop repeats until it opens, with no retry limit.
        }
        
    }
    
    
    /**
     * Erases the command file after a short wait.
     * @throws IOException 
     */
    private static void clearCommandFile() throws IOException   {
        // Short pause before clearing the command file
        try { Thread.sleep(100);
        } catch (InterruptedException ex) { Logger.getLogger(DortaRa.class.getName()).log(Level.SEVERE, null, ex); }
        // Do nothing if there's no command file to clear.
        if(readFile.exists()) {
            while(true) try {
                // Same logic introduced in msg receiving.
                FileOutputStream fos = new FileOutputStream(readFile);
                OutputStreamWriter osw = new OutputStreamWriter(fos);
                BufferedWriter writer = new BufferedWriter(osw);
                // Waits for an exclusive lock before emptying the command file.
                FileLock lock = fos.getChannel().lock();
                writer.write("");
                writer.flush();
                lock.release();
                lock.close();
                writer.close();
                osw.close();
                fos.close();
                return;
            } catch(FileNotFoundException ex) {
                // The loop retries until the command file can be opened, with no retry limit.
            }
        }
    }


    /**
     * If connection is not opened in 15 mins, close everything and free
     * used port.
     */
    private static class InactivityTask extends TimerTask {

        @Override
        public void run() {
            // Ends the JVM, which also closes the service notifier and frees the Bluetooth
            // channel.
            System.exit(0);
        }
        
    }
}

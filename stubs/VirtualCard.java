// Stand-in for a physical smartcard in a reader: a card program for vsmartcard-vpcd (the
// virtual PC/SC reader driver for pcscd). vpcd listens on TCP localhost:35963 and this program
// connects to it as "the card". While it is connected, PC/SC (javax.smartcardio) sees a card
// present with the ATR below; when it stops, the reader shows no card.
//
// Run (JDK only): java stubs/VirtualCard.java [ATR-hex] [host] [port]
// Default ATR: 3B8F8001804F0CA0000003060300030000000068 (a PC/SC contactless storage-card ATR,
// TCK checked). Wire format: 2-byte big-endian length, then payload. A 1-byte payload is a
// control code (0 power off, 1 power on, 2 reset, 4 get ATR -> reply with the ATR); a longer
// payload is a command APDU, answered 6D 00 (instruction not supported).
// Reconnects whenever vpcd is away or drops the link; runs until killed.

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;
import java.util.HexFormat;

public class VirtualCard {
    static final String DEFAULT_ATR = "3B8F8001804F0CA0000003060300030000000068";

    public static void main(String[] args) throws InterruptedException {
        byte[] atr = HexFormat.of().parseHex(args.length > 0 ? args[0].replaceAll("\\s", "") : DEFAULT_ATR);
        String host = args.length > 1 ? args[1] : "localhost";
        int port = args.length > 2 ? Integer.parseInt(args[2]) : 35963;
        if (atr.length < 2 || atr.length > 33) throw new IllegalArgumentException("ATR must be 2..33 bytes");
        log("ATR " + HexFormat.of().withUpperCase().formatHex(atr) + ", vpcd at " + host + ":" + port);
        boolean saidWaiting = false;
        while (true) {
            try (Socket s = new Socket(host, port)) {
                s.setTcpNoDelay(true);
                log("connected to vpcd");
                saidWaiting = false;
                serve(s, atr);
            } catch (EOFException e) {
                log("vpcd closed the connection; reconnecting");
            } catch (IOException e) {
                if (!saidWaiting) log("waiting for vpcd (" + e.getMessage() + ")");
                saidWaiting = true;
            }
            Thread.sleep(1000);
        }
    }

    static void serve(Socket s, byte[] atr) throws IOException {
        DataInputStream in = new DataInputStream(s.getInputStream());
        DataOutputStream out = new DataOutputStream(s.getOutputStream());
        while (true) {
            int len = in.readUnsignedShort();
            byte[] msg = new byte[len];
            in.readFully(msg);
            if (len == 1) {
                switch (msg[0]) {
                    case 0: log("power off"); break;
                    case 1: log("power on"); break;
                    case 2: log("reset"); break;
                    case 4: send(out, atr); break;
                    default: log("unknown control code " + msg[0]);
                }
            } else if (len > 1) {
                log("APDU " + HexFormat.of().withUpperCase().formatHex(msg) + " -> 6D00");
                send(out, new byte[] {(byte) 0x6D, 0x00});
            }
        }
    }

    static void send(DataOutputStream out, byte[] data) throws IOException {
        out.writeShort(data.length);
        out.write(data);
        out.flush();
    }

    static void log(String m) {
        System.out.println("[VirtualCard] " + m);
    }
}

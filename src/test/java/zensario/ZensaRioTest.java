/*
 * Tests ZensaRio.main as a server by acting as its client over a loopback socket and checking the
 * text it prints to standard output. The client receives a DESede key exchange step, encrypts the
 * line it is given and sends it back, then decrypts an AES/GCM message and returns the plaintext.
 * Each test passes a reply function per cipher, and corrupting one reply must turn only that
 * cipher's result line into the mismatch message.
 */
package zensario;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.function.UnaryOperator;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

public class ZensaRioTest {

    /**
     * Exact substrings searched for in the captured output, one OK/KO pair per cipher.
     */
    private static final String DES_OK = "(DESede/ECB/PKCS5Padding) : Exchange OK";
    private static final String DES_KO = "(DESede/ECB/PKCS5Padding) : Mismatch between sent and received messages (KO)";
    private static final String AES_OK = "(AES/GCM/NoPadding) : Exchange OK";
    private static final String AES_KO = "(AES/GCM/NoPadding) : Mismatch between sent and received messages (KO)";

    @Test
    public void fullExchangeIsOk() throws Exception {
        String out = session(s -> s, s -> s);
        assertTrue(out.contains(DES_OK), out);
        assertTrue(out.contains(AES_OK), out);
    }

    @Test
    public void desedeReplyOfAnotherStringIsKo() throws Exception {
        // Appending "X" turns a reply like "abc" into "abcX" for DESede only, so the AES line must
        // still report OK.
        String out = session(s -> s + "X", s -> s);
        assertTrue(out.contains(DES_KO), out);
        assertTrue(out.contains(AES_OK), out);
    }

    @Test
    public void aesReplyOfAnotherStringIsKo() throws Exception {
        String out = session(s -> s, s -> s + "X");
        assertTrue(out.contains(DES_OK), out);
        assertTrue(out.contains(AES_KO), out);
    }

    // Plays the client of main on a free port; returns what the server printed.
    private static String session(UnaryOperator<String> desReply, UnaryOperator<String> aesReply) throws Exception {
        int port;
        // Port 0 lets the OS pick a free port, and closing the socket releases it for main to
        // bind.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        PrintStream stdout = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        // Autoflush sends each server print into the buffer at once, and the finally block
        // restores the real stdout even when an assertion fails.
        System.setOut(new PrintStream(captured, true, StandardCharsets.UTF_8));
        try {
            Thread server = new Thread(() -> ZensaRio.main(new String[] { String.valueOf(port) }));
            // As a daemon thread, a server that never returns cannot keep the JVM alive.
            server.setDaemon(true);
            server.start();
            try (Socket s = connect(port)) {
                // The 10 s read timeout makes a silent server end the test with an exception.
                s.setSoTimeout(10000);
                BufferedReader br = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
                PrintWriter pw = new PrintWriter(s.getOutputStream(), true, StandardCharsets.UTF_8);
                // The server's first line is read and discarded.
                br.readLine();
                SecretKey desKey = KeyGenerator.getInstance("DESede").generateKey();
                // An explicit "\r\n" keeps the line ending fixed whatever the platform separator
                // is.
                pw.print(Base64.getEncoder().encodeToString(desKey.getEncoded()) + "\r\n");
                pw.flush();
                String toCypher = br.readLine();
                Cipher des = Cipher.getInstance("DESede/ECB/PKCS5Padding");
                des.init(Cipher.ENCRYPT_MODE, desKey);
                // The reply function is applied before encryption, so the altered text is what the
                // server decrypts.
                byte[] cyphered = des.doFinal(desReply.apply(toCypher).getBytes(StandardCharsets.UTF_8));
                pw.print(Base64.getEncoder().encodeToString(cyphered) + "\r\n");
                pw.flush();

                // The server sends four lines in this order: key, IV, AAD as plain text, then
                // ciphertext.
                byte[] aesKey = Base64.getDecoder().decode(br.readLine());
                byte[] iv = Base64.getDecoder().decode(br.readLine());
                String aad = br.readLine();
                byte[] ct = Base64.getDecoder().decode(br.readLine());
                Cipher aes = Cipher.getInstance("AES/GCM/NoPadding");
                // With a 128-bit tag, doFinal throws if the ciphertext or AAD fails
                // authentication.
                aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(aesKey, "AES"), new GCMParameterSpec(128, iv));
                aes.updateAAD(aad.getBytes(StandardCharsets.UTF_8));
                String plain = new String(aes.doFinal(ct), StandardCharsets.UTF_8);
                pw.print(aesReply.apply(plain) + "\r\n");
                pw.flush();
                server.join(10000);
            }
            assertFalse(server.isAlive(), "server did not end");
        } finally {
            System.setOut(stdout);
        }
        return captured.toString(StandardCharsets.UTF_8);
    }

    private static Socket connect(int port) throws Exception {
        // Retries every 50 ms because the server thread may not be listening yet, and rethrows the
        // last IOException once 10 s pass.
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            try {
                return new Socket("127.0.0.1", port);
            } catch (IOException e) {
                if (System.currentTimeMillis() > deadline) {
                    throw e;
                }
                Thread.sleep(50);
            }
        }
    }
}

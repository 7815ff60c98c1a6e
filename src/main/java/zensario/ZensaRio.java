/*
 * A single-connection TCP server that checks two cipher round trips with one client over
 * CRLF-terminated text lines. It listens on the port given as the first argument, or 8888, and
 * accepts one client. In the first phase the client sends a Base64 Triple DES key. The server
 * sends an 18-character random string and expects it back encrypted with DESede/ECB/PKCS5Padding
 * and Base64-encoded, then decrypts it and compares. In the second phase the server generates an
 * AES key, IV and AAD, sends them with the AES-GCM ciphertext of a fresh random string, and
 * expects the plaintext back.
 */
package zensario;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Random;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class ZensaRio {

    private static String codeProvider = "SunJCE";

    /**
     * Each of the 18 characters is drawn from 36 letters and digits; nextFloat is in [0,1), so the
     * index stays within 0..35, e.g. 0.5f * 36 = 18 picks 'S'.
     */
    protected static String getSaltString() {
        String SALTCHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ"
                + "1234567890";
        StringBuilder salt = new StringBuilder();
        Random rnd = new Random();
        while (salt.length() < 18) {
            int index = (int) (rnd.nextFloat() * SALTCHARS.length());
            salt.append(SALTCHARS.charAt(index));
        }
        return salt.toString();
    }

    /**
     * End of stream becomes an IOException instead of null, so main's parsing never sees null and
     * the exchange ends in the IOException handler.
     */
    private static String readClientLine(BufferedReader br) throws IOException {
        String line = br.readLine();
        if (line == null) {
            throw new IOException("Connection closed by client");
        }
        return line;
    }

    public static void main(String[] args) {
        try {
            int PORT = 8888;
            if (args.length > 0) {
                // A non-numeric argument throws NumberFormatException, which is unchecked and not
                // among the exceptions caught below.
                PORT = Integer.parseInt(args[0]);
                System.out.println("Port " + PORT + " used.");
            } else {
                System.out.println("Default port used " + PORT
                        + " . Not happy? specify port number as first argument of this program");
            }
            ServerSocket ss = new ServerSocket(PORT);
            System.out.println("Hello, this is the Server. Awaiting connection");
            // Only this single accept runs, so the server handles one client and main then ends.
            Socket s = ss.accept();
            BufferedReader br = new BufferedReader(new InputStreamReader(s.getInputStream()));
            PrintWriter pw = new PrintWriter(new OutputStreamWriter(s.getOutputStream()));
            // The PrintWriter buffers, so every prompt is followed by flush; disabling Nagle makes
            // those small lines leave at once.
            s.setTcpNoDelay(true);
            System.out.println("(DESede/ECB/PKCS5Padding) : Awaiting Base64 key followed by CRLF.");
            pw.write("Hello, this is the Server. Awaiting Base64 key followed by CRLF\r\n");
            pw.flush();
            String sKey = readClientLine(br);
            byte[] bKey = Base64.getDecoder().decode(sKey);
            // The decoded bytes are wrapped as they are; a length DESede cannot use surfaces as
            // InvalidKeyException from init below.
            SecretKey cle = new SecretKeySpec(bKey, 0, bKey.length, "DESede");
            System.out.println(" *** Received key = " + cle.toString());
            String sToCypher = getSaltString();
            System.out.println("(DESede/ECB/PKCS5Padding) : Sending Random String to Cypher");
            pw.write(sToCypher + "\r\n");
            pw.flush();

            // ECB takes no IV, so the decrypting cipher needs only the client's key.
            Cipher chiffrementD = Cipher.getInstance("DESede/ECB/PKCS5Padding");
            chiffrementD.init(Cipher.DECRYPT_MODE, cle);
 
            System.out.println("(DESede/ECB/PKCS5Padding) : Awating cyphered text in Base64");
            String sCyphered = readClientLine(br);
            byte[] texteCrypté = Base64.getDecoder().decode(sCyphered);

            // A wrong key or altered ciphertext can throw BadPaddingException here, which ends
            // main before the AES phase.
            byte[] texteDécodé = chiffrementD.doFinal(texteCrypté);
            String texteDécodéClair = new String(texteDécodé);
            System.out.println("Received : " + texteDécodéClair);
            // compareTo returning 0 means the strings are exactly equal.
            if (texteDécodéClair.compareTo(sToCypher) == 0) {
                System.out.println("(DESede/ECB/PKCS5Padding) : Exchange OK");
            } else {
                System.out.println("(DESede/ECB/PKCS5Padding) : Mismatch between sent and received messages (KO)");
            }
            System.out.println("(AES/GCM/NoPadding) : Generating key");
            KeyGenerator cleGen = KeyGenerator.getInstance("AES", codeProvider);

            // A 256-bit key encodes to 32 bytes, which become 44 Base64 characters.
            cleGen.init(256, new SecureRandom());
            cle = cleGen.generateKey();
            byte[] vecteurInit = new byte[12];
            SecureRandom sr = new SecureRandom();
            sr.nextBytes(vecteurInit);
            // The 12-byte random IV serves as the GCM nonce; 128 is the authentication tag length
            // in bits.
            GCMParameterSpec gcmSpec = new GCMParameterSpec(128, vecteurInit);
            System.out.println("(AES/GCM/NoPadding) : Sending B64 key (256 bytes)");
            System.out.println("(AES/GCM/NoPadding) : Sending B64 IV (12 bytes)");
            System.out.println("(AES/GCM/NoPadding) : Sending AAD (simple string)");
            // The client receives, in this order, the key, the IV, the AAD, and then the
            // ciphertext line, and must read them in the same order.
            String keyB64 = Base64.getEncoder().encodeToString(cle.getEncoded());
            pw.write(keyB64 + "\r\n");
            String ivB64 = Base64.getEncoder().encodeToString(vecteurInit);
            pw.write(ivB64 + "\r\n");
            String sAad = "authenticatedDataDeMax";
            pw.write(sAad + "\r\n");
            pw.flush();
            sToCypher = getSaltString();
            byte[] texteClair = sToCypher.getBytes(StandardCharsets.UTF_8);
            byte[] aad = sAad.getBytes(StandardCharsets.UTF_8);
            final Cipher chiffrement = Cipher.getInstance("AES/GCM/NoPadding", codeProvider);

            chiffrement.init(Cipher.ENCRYPT_MODE, cle, gcmSpec);
            // AAD must be supplied before doFinal; it is authenticated but not encrypted, so the
            // client must pass identical bytes or its tag check fails.
            chiffrement.updateAAD(aad);
            // GCM appends the 16-byte tag, so 18 plaintext bytes give 34 bytes and 48 Base64
            // characters.
            byte[] texteCrypte = chiffrement.doFinal(texteClair);
            System.out.println("(AES/GCM/NoPadding) : Sending B64 cyphered text ");
            String ctB64 = Base64.getEncoder().encodeToString(texteCrypte);
            pw.write(ctB64 + "\r\n");
            pw.flush();
            System.out.println("Awaiting decyphered text");
            String sReceived = readClientLine(br);
            // The client returns plain text, not Base64, so the line is compared directly with the
            // sent string.
            if (sReceived.compareTo(sToCypher) == 0) {
                System.out.println("(AES/GCM/NoPadding) : Exchange OK");
            } else {
                System.out.println("(AES/GCM/NoPadding) : Mismatch between sent and received messages (KO)");
            }

        } catch (IOException e) {
            // Each caught failure only prints its stack trace, after which main returns.
            e.printStackTrace();

        } catch (NoSuchAlgorithmException ex) {
            ex.printStackTrace();
        } catch (InvalidKeyException ex) {
            ex.printStackTrace();
        } catch (NoSuchPaddingException ex) {
            ex.printStackTrace();
        } catch (IllegalBlockSizeException ex) {
            ex.printStackTrace();
        } catch (BadPaddingException ex) {
            ex.printStackTrace();
        } catch (InvalidAlgorithmParameterException ex) {
            ex.printStackTrace();
        } catch (NoSuchProviderException ex) {
            ex.printStackTrace();
        }
    }

}

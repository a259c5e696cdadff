// Stand-in for the reference kit's native card simulator "cref" (the real one can't be had): a
// plain card that the card services start as a process, through a script named by RI_RUN or put
// at <RI>/bin/cref that runs "java com.sun.javacard.cref.Main <arguments>". Arguments:
// [-i <EEPROM file to restore>] [-z (trace APDUs on stdout)] -o <EEPROM file to save> -p <port>;
// others are ignored. It serves the contacted interface on <port> and the contactless one on
// <port>+1, with the framing of the com.sun.javacard.apduio.CadClient stand-in. Power down on the
// contacted port saves the EEPROM file and ends the process.
// The card: SELECT by AID (the installer, A0 00 00 00 62 03 01 08 01, or an applet instance);
// MANAGE CHANNEL (open answers channel 1); with the installer selected, 80 B0 / 80 B2 <bytes> /
// 80 BA (load a CAP file made by the converter stand-in: its package AID and applet AIDs are
// kept), 80 B8 (create the instance of a loaded applet AID), 80 C4 (delete instances), 80 C0 /
// 80 C2 (delete a package, refused while it has instances / with its instances). Any other APDU
// to a selected applet instance is answered with its own data and 9000; with none selected, 6D00.
package com.sun.javacard.cref;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.zip.ZipInputStream;

public class Main {

    static final String INSTALLER = "a00000006203010801";
    static final byte[] ATR = {0x3B, 0x00};

    /** Package AID to its applet AIDs, and the applet instances: the card's EEPROM. */
    static final Map<String, List<String>> packages = new LinkedHashMap<String, List<String>>();
    static final Set<String> instances = new LinkedHashSet<String>();
    static ByteArrayOutputStream loading;
    static boolean trace;
    static String saveFile;

    public static void main(String[] args) throws IOException {
        int port = -1;
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("-z")) trace = true;
            else if (args[i].equals("-o") && i + 1 < args.length) saveFile = args[++i];
            else if (args[i].equals("-p") && i + 1 < args.length) port = Integer.parseInt(args[++i]);
            else if (args[i].equals("-i") && i + 1 < args.length) {
                for (String line : Files.readAllLines(new File(args[++i]).toPath())) {
                    String[] w = line.trim().split("\\s+");
                    if (w[0].equals("package")) packages.put(w[1], new ArrayList<String>(Arrays.asList(w).subList(2, w.length)));
                    if (w[0].equals("instance")) instances.add(w[1]);
                }
            }
        }
        if (port < 0 || saveFile == null) {
            System.err.println("usage: cref [-i <file>] [-z] -o <file> -p <port>");
            System.exit(1);
        }
        // Ends with the process that started it, as a card ends when its reader goes away.
        ProcessHandle.current().parent().ifPresent(parent -> parent.onExit().thenRun(() -> System.exit(0)));
        InetAddress host = InetAddress.getByName("localhost");
        ServerSocket contacted = new ServerSocket(port, 5, host);
        ServerSocket contactless = new ServerSocket(port + 1, 5, host);
        Thread t = new Thread(() -> serve(contactless, false));
        t.setDaemon(true);
        t.start();
        System.out.println("cref stand-in: ports " + port + " and " + (port + 1) + ", " + packages.size() + " package(s)");
        serve(contacted, true);
    }

    static void serve(ServerSocket server, boolean isContacted) {
        while (true) {
            try (Socket s = server.accept()) {
                session(new DataInputStream(s.getInputStream()), new DataOutputStream(s.getOutputStream()), isContacted);
            } catch (IOException e) {
                if (trace) System.out.println("connection ended: " + e);
            }
        }
    }

    static void session(DataInputStream in, DataOutputStream out, boolean isContacted) throws IOException {
        boolean powered = false;
        String[] selected = {null};
        for (int kind; (kind = in.read()) >= 0;) {
            byte[] data = new byte[in.readUnsignedShort()];
            in.readFully(data);
            byte[] answer = new byte[0];
            int status = 0;
            if (kind == 'U') {
                powered = true;
                answer = ATR;
            } else if (kind == 'A' && powered) {
                answer = process(data, selected);
            } else if (kind != 'D') {
                status = 1;
                answer = (powered ? "unknown request" : "not powered up").getBytes("ISO-8859-1");
            }
            out.writeByte(status);
            out.writeShort(answer.length);
            out.write(answer);
            out.flush();
            if (kind == 'D') {
                if (!isContacted) return;
                save();
                System.exit(0);
            }
        }
    }

    static synchronized void save() throws IOException {
        StringBuilder s = new StringBuilder();
        for (Map.Entry<String, List<String>> p : packages.entrySet()) {
            s.append("package ").append(p.getKey()).append(' ').append(String.join(" ", p.getValue())).append('\n');
        }
        for (String i : instances) s.append("instance ").append(i).append('\n');
        Files.writeString(new File(saveFile).toPath(), s);
    }

    static String hex(byte[] b, int off, int len) {
        StringBuilder s = new StringBuilder();
        for (int i = off; i < off + len; i++) s.append(String.format("%02x", b[i] & 0xff));
        return s.toString();
    }

    /** "0xa0:0x0:0x62" to "a00062". */
    static String hex(String aid) {
        StringBuilder s = new StringBuilder();
        for (String b : aid.split(":")) s.append(String.format("%02x", Integer.decode(b.trim()) & 0xff));
        return s.toString();
    }

    static synchronized byte[] process(byte[] apdu, String[] selected) {
        byte[] data = apdu.length > 5 ? Arrays.copyOfRange(apdu, 5, 5 + (apdu[4] & 0xff)) : new byte[0];
        byte[] answer = answer(apdu[0] & 0xff, apdu[1] & 0xff, apdu[2] & 0xff, data, selected);
        if (trace) System.out.println("APDU " + hex(apdu, 0, apdu.length) + " => " + hex(answer, 0, answer.length));
        return answer;
    }

    static byte[] sw(int sw, byte... data) {
        byte[] r = Arrays.copyOf(data, data.length + 2);
        r[data.length] = (byte) (sw >> 8);
        r[data.length + 1] = (byte) sw;
        return r;
    }

    static byte[] answer(int cla, int ins, int p1, byte[] data, String[] selected) {
        if (ins == 0xA4 && p1 == 4) {
            String aid = hex(data, 0, data.length);
            if (!aid.equals(INSTALLER) && !instances.contains(aid)) return sw(0x6A82);
            selected[0] = aid;
            return sw(0x9000);
        }
        if (ins == 0x70) return p1 == 0 ? sw(0x9000, (byte) 1) : sw(0x9000);
        if (cla == 0x80 && INSTALLER.equals(selected[0])) {
            switch (ins) {
                case 0xB0:
                    loading = new ByteArrayOutputStream();
                    return sw(0x9000);
                case 0xB2:
                    if (loading == null) return sw(0x6985);
                    loading.write(data, 0, data.length);
                    return sw(0x9000);
                case 0xBA:
                    return load();
                case 0xB8:
                    String applet = hex(data, 1, data[0]);
                    for (List<String> applets : packages.values()) {
                        if (applets.contains(applet) && instances.add(applet)) return sw(0x9000);
                    }
                    return sw(0x6A80);
                case 0xC4:
                    List<String> gone = new ArrayList<String>();
                    for (int i = 0; i < data.length; i += 1 + data[i]) gone.add(hex(data, i + 1, data[i]));
                    if (!instances.containsAll(gone)) return sw(0x6A88);
                    instances.removeAll(gone);
                    return sw(0x9000);
                case 0xC0:
                case 0xC2:
                    List<String> pkg = packages.get(hex(data, 1, data[0]));
                    if (pkg == null) return sw(0x6A88);
                    if (ins == 0xC0 && !java.util.Collections.disjoint(pkg, instances)) return sw(0x6985);
                    instances.removeAll(pkg);
                    packages.remove(hex(data, 1, data[0]));
                    return sw(0x9000);
            }
        }
        if (selected[0] != null && !selected[0].equals(INSTALLER)) return sw(0x9000, data);
        return sw(0x6D00);
    }

    /** Ends a load: reads package.properties from the CAP file's bytes. */
    static byte[] load() {
        if (loading == null) return sw(0x6985);
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(loading.toByteArray()))) {
            loading = null;
            if (zip.getNextEntry() == null) return sw(0x6A80);
            Properties p = new Properties();
            p.load(zip);
            String aid = hex(p.getProperty("aid"));
            if (packages.containsKey(aid)) return sw(0x6A80);
            List<String> applets = new ArrayList<String>();
            for (String a : p.getProperty("applets", "").split(",")) {
                if (a.trim().length() > 0) applets.add(hex(a.trim().split(" ")[0]));
            }
            packages.put(aid, applets);
            return sw(0x9000);
        } catch (IOException | RuntimeException e) {
            return sw(0x6A80);
        }
    }
}

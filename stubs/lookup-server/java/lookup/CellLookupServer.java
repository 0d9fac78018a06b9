/*
 * Stand-in for the remote cell-lookup server ("glm/mmap") that AppService and TimedService post
 * to, which cannot be had here. A small working HTTP server, JDK only, bound to 127.0.0.1: it reads
 * the POST body exactly as AppService.WriteData writes it, looks the cell up in a CSV data file
 * (default: cells.csv on the class path) and answers as RqsLocation / RqsNeighbourLocation read it:
 * short, byte, int status 0, then latitude and longitude as ints in millionths of a degree; for a
 * cell it does not hold, a non-zero status and nothing more. Every reply comes from the data file.
 */
package lookup;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public final class CellLookupServer {
    public static final String PATH = "/glm/mmap";
    public static final int DEFAULT_PORT = 8089;
    public static final int STATUS_FOUND = 0, STATUS_NOT_FOUND = 1;

    private final HttpServer server;
    private final List<int[]> cells; // each: mcc, mnc, lac, cid, latitude e6, longitude e6
    private final AtomicInteger requests = new AtomicInteger();

    /** Starts on the given port (0 = any free port) with cells.csv from the class path. */
    public static CellLookupServer start(int port) throws IOException {
        InputStream in = CellLookupServer.class.getResourceAsStream("/cells.csv");
        if (in == null) throw new FileNotFoundException("cells.csv not on the class path");
        return start(port, in);
    }

    /** Starts on the given port (0 = any free port) with the cells read (and closed) from data. */
    public static CellLookupServer start(int port, InputStream data) throws IOException {
        return new CellLookupServer(port, readCells(data));
    }

    private CellLookupServer(int port, List<int[]> cells) throws IOException {
        this.cells = cells;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext(PATH, this::handle);
        server.start();
    }

    public int port() { return server.getAddress().getPort(); }
    public String url() { return "http://127.0.0.1:" + port() + PATH; }
    /** Number of requests received so far, well-formed or not. */
    public int requests() { return requests.get(); }
    public void stop() { server.stop(0); }

    private void handle(HttpExchange ex) throws IOException {
        requests.incrementAndGet();
        try (ex) {
            if (!"POST".equals(ex.getRequestMethod())) { ex.sendResponseHeaders(405, -1); return; }
            int cid, lac, mnc, mcc;
            try (DataInputStream in = new DataInputStream(ex.getRequestBody())) {
                in.readShort(); in.readLong();                         // 21, 0
                in.readUTF(); in.readUTF(); in.readUTF(); in.readUTF(); // "en", "Android", "1.0", "Web"
                in.readByte(); in.readInt(); in.readInt(); in.readInt(); // 27, 0, 0, 3
                in.readUTF();                                           // ""
                cid = in.readInt(); lac = in.readInt(); mnc = in.readInt(); mcc = in.readInt();
                in.readInt(); in.readInt();                             // 0, 0
            } catch (EOFException | UTFDataFormatException e) { ex.sendResponseHeaders(400, -1); return; }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeShort(0);
            out.writeByte(0);
            int[] cell = find(cid, lac, mnc, mcc);
            if (cell == null) {
                out.writeInt(STATUS_NOT_FOUND);
            } else {
                out.writeInt(STATUS_FOUND);
                out.writeInt(cell[4]);
                out.writeInt(cell[5]);
            }
            ex.getResponseHeaders().set("Content-Type", "application/binary");
            ex.sendResponseHeaders(200, bytes.size());
            ex.getResponseBody().write(bytes.toByteArray());
        }
    }

    /** Matches cid and lac, and mnc and mcc where the request gives them non-zero. */
    private int[] find(int cid, int lac, int mnc, int mcc) {
        for (int[] c : cells)
            if (c[3] == cid && c[2] == lac && (mnc == 0 || c[1] == mnc) && (mcc == 0 || c[0] == mcc)) return c;
        return null;
    }

    private static List<int[]> readCells(InputStream data) throws IOException {
        List<int[]> cells = new ArrayList<>();
        boolean header = true;
        try (BufferedReader r = new BufferedReader(new InputStreamReader(data, StandardCharsets.UTF_8))) {
            for (String line; (line = r.readLine()) != null; ) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) continue;
                if (header) { header = false; continue; } // mcc,mnc,lac,cid,latitude,longitude
                String[] f = line.split(",");
                if (f.length != 6) throw new IOException("bad cell line: " + line);
                cells.add(new int[] {
                    Integer.parseInt(f[0].trim()), Integer.parseInt(f[1].trim()),
                    Integer.parseInt(f[2].trim()), Integer.parseInt(f[3].trim()), micro(f[4]), micro(f[5]) });
            }
        }
        return cells;
    }

    /** Decimal degrees to integer millionths of a degree, e.g. "12.971599" gives 12971599. */
    private static int micro(String degrees) {
        return new BigDecimal(degrees.trim()).movePointRight(6).setScale(0, RoundingMode.HALF_UP).intValueExact();
    }

    /** Usage: CellLookupServer [port] [cells.csv path]; defaults: 8089, cells.csv on the class path. */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        CellLookupServer s = args.length > 1
            ? start(port, Files.newInputStream(Paths.get(args[1]))) : start(port);
        System.out.println(s.url());
    }
}

package smile.cti.client;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;

import org.json.smile.JSONObject;

import smile.util.Utils;
import smile.web.client.HttpRequest;
import smile.web.client.Tracker;

/**
 * Files and the requests made before sign-in, over HTTPS through HttpRequest.
 * A file resource R is https://<server>/R: PUT uploads it, GET downloads it (with
 * If-Modified-Since when a copy exists), and a multipart POST to https://<server>/<method> sends a
 * form. A command is POST https://<server>/<method> with the parameters as a JSON object, or as
 * multipart/form-data when one of them is a File, answered by a JSON object. Files, uploads and
 * forms carry the credentials set here; commands carry none. Downloads started with load run on
 * a small pool of threads and report back to the ServiceManager.
 */
public class FileLoader {

    private final ServiceManager service;
    private final ExecutorService pool;
    private final Set<File> loading = ConcurrentHashMap.newKeySet();
    private volatile String server, proxy, username, password;

    public FileLoader(ServiceManager service, int threads) {
        this.service = service;
        pool = Executors.newFixedThreadPool(threads, r -> {
            Thread t = new Thread(r, "FileLoader");
            t.setDaemon(true);
            return t;
        });
    }

    public void setServer(String server, String proxy) {
        this.server = server;
        this.proxy = proxy;
    }

    /** A null user name means signed out: no credentials are sent. */
    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getPassword() {
        return password;
    }

    private HttpRequest request(String host, String path, boolean auth) throws Exception {
        HttpRequest request = new HttpRequest("https://" + host + "/" + path, proxy);
        if (auth) request.setCredentials(username, password);
        return request;
    }

    /** Uploads the file; returns the HTTP status (200 on success). */
    public int putFile(String resource, File file, FileInfo tracker) throws Exception {
        HttpRequest request = request(server, resource, true);
        try {
            if (tracker != null) tracker.setFileLength(file.length());
            return request.put(file, tracker);
        } finally {
            request.close();
        }
    }

    /**
     * Downloads into the file and returns the HTTP status; only 200 writes the file. The file name
     * the server gives in Content-Disposition goes into responseInfo as "filename".
     */
    public int getFile(String resource, File file, Tracker tracker, Map responseInfo) throws Exception {
        return get(resource, file, tracker, null, responseInfo);
    }

    private int get(String resource, File file, Tracker tracker, Cipher cipher, Map responseInfo) throws Exception {
        HttpRequest request = request(server, resource, true);
        try {
            int status = request.get(file, tracker, cipher);
            String disposition = request.getResponseHeader("Content-Disposition");
            int n = disposition == null ? -1 : disposition.indexOf("filename=");
            if (n != -1 && responseInfo != null)
                responseInfo.put("filename", disposition.substring(n + 9).split(";")[0].trim().replace("\"", ""));
            return status;
        } finally {
            request.close();
        }
    }

    /** Sends a multipart form (File values become file parts); returns the HTTP status. */
    public int postFile(String method, Map params) throws Exception {
        HttpRequest request = request(server, method, true);
        try {
            return request.postFile(params);
        } finally {
            request.close();
        }
    }

    /** A request to the given server before sign-in; the reply is the JSON object as a Map. */
    public Map sendCommand(String server, String method, Map params) throws Exception {
        HttpRequest request = request(server, method, false);
        try {
            int status;
            if (params.values().stream().anyMatch(v -> v instanceof File)) {
                status = request.postFile(params);
            } else {
                request.setHeader("Content-Type", "application/json; charset=UTF-8");
                status = request.post(new JSONObject(params).toString());
            }
            String body = readBody(request);
            if (status != 200) throw new Exception("Response status " + status);
            return Utils.fromJSONString(body);
        } finally {
            request.close();
        }
    }

    private static String readBody(HttpRequest request) throws Exception {
        String length = request.getResponseHeader("Content-Length");
        long n = length != null ? Long.parseLong(length) : Long.MAX_VALUE;
        InputStream in = request.getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        while (n > 0) {
            int k = in.read(b, 0, (int)Math.min(n, b.length));
            if (k == -1) break;
            out.write(b, 0, k);
            n -= k;
        }
        return out.toString("UTF-8");
    }

    /**
     * Downloads in the background. A FileInfo listener is the tracker, gets the file and is
     * marked loaded (200, or 304 for a copy at hand) or cancelled, and on success goes to
     * ServiceManager.fileLoaded; a ContactInfo or SessionInfo gets the file as its avatar. Files
     * are stored encrypted when the ServiceManager gives a cipher.
     */
    public void load(final String resource, final File file, final Object listener) {
        loading.add(file);
        pool.execute(() -> {
            FileInfo fileInfo = listener instanceof FileInfo ? (FileInfo)listener : null;
            int status = 0;
            String error = null;
            Cipher cipher = null;
            try {
                cipher = service.getCipher(file);
                status = get(resource, file, fileInfo, cipher, null);
            } catch(Exception e) {
                error = e.toString();
                service.toLog("FileLoader " + resource + ": " + e);
            } finally {
                loading.remove(file);
            }
            if (fileInfo != null) {
                if (status == 200 || (status == 304 && file.exists())) {
                    fileInfo.setFile(file);
                    if (status == 200) fileInfo.setProperty("file-encrypted", cipher != null);
                    fileInfo.setLoaded();
                    service.fileLoaded(fileInfo);
                } else {
                    fileInfo.cancel(error != null ? error : "Error " + status);
                }
            } else if (listener instanceof ContactInfo) {
                service.avatarLoaded((ContactInfo)listener, file);
            } else if (listener instanceof SessionInfo) {
                service.avatarLoaded((SessionInfo)listener, file);
            }
        });
    }

    /** True while a download into the file is queued or running. */
    public boolean isLoading(File file) {
        return loading.contains(file);
    }
}

/*
 * Fetches JSON over HTTP GET or POST, saves or decodes images, and posts multipart uploads, all
 * with HttpURLConnection. Each public method runs the same retry loop: open a connection either
 * directly or through an HTTP proxy at proxyip port 80, set timeouts and headers, and on a good
 * response read the body, unzipping it when the server marks it gzip. The static flags proxy and
 * currentproxy are shared by every method. Each call clears proxy, a failed attempt may flip it,
 * and a success copies it into currentproxy so later calls start in that mode. IOExceptions get up
 * to three retries, while other failures end the call with an Exception carrying a message.
 */
package cn.ralrotra.client75049.api;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import cn.ralrotra.client75049.json.JSONException;
import cn.ralrotra.client75049.json.JSONObject;
import cn.ralrotra.client75049.json.JSONTokener;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.zip.GZIPInputStream;

/**
 * Every member is static, so the proxy mode and timeout are process-wide state rather than
 * per-instance settings.
 */
public class WebIF {

    /**
     * Ten seconds, used as both the connect and read timeout by every method except PostFile,
     * which sets its own 120-second connect timeout.
     */
    private static int timeout = 10 * 1000;
    /**
     * Mode for the current attempt: true routes through proxyip. Each public method resets it to
     * false on entry, and the IOException handlers flip it between attempts.
     */
    private static boolean proxy = false;
    /**
     * Mode remembered from the last successful request. While it is true, every attempt goes
     * through the proxy no matter what proxy says.
     */
    private static boolean currentproxy = false;
    /**
     * Public and mutable, so callers can point the proxy elsewhere. It is read each time a proxied
     * connection is opened, always with port 80.
     */
    public static String proxyip = "10.0.0.172";

    public static JSONObject GetJSONObject(String url) throws Exception {

        // 分析URL中的参数，优化长度过长的GET，自动改为POST请求
        if (url.indexOf("?") > 0 && url.length() > 1000) {
            return GetJSONObject(url.substring(0, url.indexOf("?")), url.substring(url.indexOf("?") + 1));
        } else {
            return GetJSONObject(url, "");
        }
    }

    /**
     * An empty param means GET. Otherwise it is a form-urlencoded POST body, which must already be
     * URL-encoded ASCII because writeBytes keeps only the low byte of each char. The method
     * returns the parsed object on a 200 response, or throws an Exception whose message is the
     * last recorded error.
     */
    public static JSONObject GetJSONObject(String url, String param)
            throws Exception {

        String errTemp = "";
        proxy = false;

        // Sets a JVM-wide property so each attempt opens a new socket instead of reusing a pooled
        // one, which matters when the loop switches between direct and proxied routes.
        System.setProperty("http.keepAlive", "false");

        boolean looptemp = true;
        int retryCount = 0;

        while (looptemp) {
            Log.d("ZhuiDebug", "proxy:" + proxy + ":retryCount:" + retryCount + ":GetJSONObject:" + url + ":param:" + param);
            try {
                HttpURLConnection urlConn = null;
                URL urlget = new URL(url);
                // Setting proxy here as well means the success branch records proxy mode in
                // currentproxy, even when this attempt only went through the proxy because of
                // currentproxy.
                if (proxy || currentproxy) {
                    proxy = true;
                    urlConn = (HttpURLConnection) urlget
                            .openConnection(new Proxy(Proxy.Type.HTTP,
                                    new InetSocketAddress(proxyip, 80)));
                } else {
                    urlConn = (HttpURLConnection) urlget.openConnection();
                }
                urlConn.setConnectTimeout(timeout);
                urlConn.setReadTimeout(timeout);
                // The POST method and Content-Type must be set before getOutputStream below, since
                // request headers can no longer be changed once the connection is open.
                if (!param.equals("")) { // 增加POST的header，表示POST文本内容
                    urlConn.setDoOutput(true);
                    urlConn.setDoInput(true);
                    urlConn.setRequestMethod("POST");
                    urlConn.setRequestProperty("Content-Type",
                            "application/x-www-form-urlencoded");
                } else {
                    urlConn.setRequestMethod("GET");
                }
                urlConn.setUseCaches(false);
                urlConn.setRequestProperty("Charset", "UTF-8");
                urlConn.setRequestProperty("Accept-Encoding", "gzip");

                // 写入POST数据
                if (!param.equals("")) {
                    // getOutputStream opens the connection itself, so the later connect call has
                    // no effect for POSTs.
                    DataOutputStream out = new DataOutputStream(
                            urlConn.getOutputStream());
                    out.writeBytes(param);
                    out.flush();
                    out.close();
                }

                // For a GET this is where the socket is opened, so connection failures surface
                // here as IOException or SocketTimeoutException.
                urlConn.connect();
                // 返回服务器响应的状态代码,判断是否连接成功
                int rspstatus = urlConn.getResponseCode();
                if (rspstatus == HttpURLConnection.HTTP_OK) {
                    // Only a 200 response stores the mode that worked, so the next call of any
                    // method in this class starts in that mode.
                    currentproxy = proxy;
                    // 返回服务器响应的内容(网页的内容),存放在字节流in中.
                    InputStream in = urlConn.getInputStream();

                    // 对gzip输入流进行解析
                    String ce = urlConn.getContentEncoding(); // 获取内容编码的类型
                    // The equalsIgnoreCase check matches gzip in any letter case. Any other or
                    // missing encoding is read as plain bytes.
                    if (ce != null && ce.equalsIgnoreCase("gzip"))
                        in = new GZIPInputStream(in);

                    // 以下方法的含义就表示：要将指定(字节流)in中的数据，按照指定编码方式转化成指定(字符流)的Reader中
                    // 这是网络编程中经常要用到的一种转化方式：字节流-->字符流
                    JSONTokener jp = new JSONTokener(new InputStreamReader(in,
                            "UTF-8"));
                    JSONObject json;
                    // The finally clause closes the stream and disconnects even when parsing
                    // fails. The JSONException is then caught below and ends the loop without a
                    // retry.
                    try {
                        json = new JSONObject(jp);
                    } finally {
                        in.close();
                        urlConn.disconnect();
                    }
                    return json;

                } else {
                    // A non-200 status is not retried; the loop ends and the status code goes into
                    // the thrown message.
                    errTemp = "服务器端返回错误状态：" + rspstatus;
                    urlConn.disconnect();
                    looptemp = false;
                }
            } catch (MalformedURLException e) {
                // 该url请确认，请重试。
                errTemp = "网址格式错误,请确认：" + url;
                looptemp = false;
            } catch (SocketTimeoutException e) {
                // 连接超时，请重试。
                Log.d("ZhuiNetworkError", "SocketTimeoutException:" + e.getMessage() + ",当前proxy：" + proxy);
                errTemp = "连接服务器超时，请重试";
                looptemp = false;
            } catch (IOException e) {
                // 网络连接错误，请确认您的网络是否正常
                Log.d("ZhuiNetworkError", "IOException:" + e.getMessage());
                // SocketTimeoutException and MalformedURLException are IOException subclasses but
                // are caught first, so only other I/O errors reach this count. Failures raise
                // retryCount to 1, 2 and 3 and retry each time; the fourth makes it 4 and stops,
                // so there are at most four attempts.
                retryCount++;
                if (retryCount <= 3) {
                    looptemp = true;
                } else {
                    errTemp = "网络连接错误，请确认您的网络是否正常。具体错误信息：" + e.getMessage();
                    looptemp = false;
                }
                // String.valueOf turns a null message into "null", so a missing message cannot
                // throw here. An "unreachable" or "unresolved" error on a direct attempt switches
                // to the proxy, and any other failure on a proxied attempt goes back to direct. If
                // currentproxy is true, the next attempt is forced through the proxy again anyway.
                if ((String.valueOf(e.getMessage()).toLowerCase().indexOf("unreachable") > -1
                        || String.valueOf(e.getMessage()).toLowerCase().indexOf("unresolved") > -1) && !proxy) {
                    proxy = true;
                } else {
                    if (proxy) {
                        proxy = false;
                    }
                }
            } catch (JSONException err) {
                errTemp = "数据解析错误：" + err.getMessage();
                looptemp = false;
            } catch (Exception e) {
                errTemp = "出现错误：" + e.getMessage();
                looptemp = false;
            }
        }
        // The loop only ends without returning after one of the error branches has set errTemp, so
        // the thrown message describes the last failure.
        throw new Exception(errTemp);
    }

    /**
     * Downloads with GET and writes the body to filename plus an extension chosen from the
     * Content-Type, then returns that final path. The retry loop and proxy switching work as in
     * GetJSONObject.
     */
    public static String DownloadImageToFile(String url, String filename)
            throws Exception {

        // Holds the caller's name so that each attempt adds its extension to the original name
        // rather than to a name already extended.
        final String givenname = filename;
        proxy = false;

        System.setProperty("http.keepAlive", "false");

        boolean looptemp = true;
        int retryCount = 0;
        String errTemp = "";

        while (looptemp) {
            try {
                HttpURLConnection urlConn = null;
                URL urlget = new URL(url);
                if (proxy || currentproxy) {
                    proxy = true;
                    urlConn = (HttpURLConnection) urlget
                            .openConnection(new Proxy(Proxy.Type.HTTP,
                                    new InetSocketAddress(proxyip, 80)));
                } else {
                    urlConn = (HttpURLConnection) urlget.openConnection();
                }
                urlConn.setConnectTimeout(timeout);
                urlConn.setReadTimeout(timeout);
                urlConn.setRequestMethod("GET");
                urlConn.setUseCaches(false);
                urlConn.setRequestProperty("Charset", "UTF-8");
                urlConn.setRequestProperty("Accept-Encoding", "gzip");// 使用gzip压缩方式
                urlConn.connect();
                // 返回服务器响应的状态代码,判断是否连接成功
                int rspstatus = urlConn.getResponseCode();
                // The content type is read before the status check and a null becomes an empty
                // string, so the endsWith tests below cannot throw.
                String filetype = urlConn.getContentType();
                if (filetype == null) filetype = "";
                if (rspstatus == HttpURLConnection.HTTP_OK) {
                    currentproxy = proxy;
                    // 返回服务器响应的内容(网页的内容),存放在字节流in中.
                    InputStream in = urlConn.getInputStream();
                    // 对gzip输入流进行解析
                    String ce = urlConn.getContentEncoding(); // 获取内容编码的类型
                    if (ce != null && ce.equalsIgnoreCase("gzip")) {
                        in = new GZIPInputStream(in);
                    }
                    // The extension comes from the end of the content type, so "image/png" adds
                    // ".png". An unmatched type leaves filename unchanged. A retry starts again from
                    // the name the caller gave.
                    filename = givenname;
                    if (filetype.toLowerCase().endsWith("png")) {
                        filename = filename + ".png";
                    } else if (filetype.toLowerCase().endsWith("jpg")) {
                        filename = filename + ".jpg";
                    } else if (filetype.toLowerCase().endsWith("jpeg")) {
                        filename = filename + ".jpeg";
                    } else if (filetype.toLowerCase().endsWith("bmp")) {
                        filename = filename + ".bmp";
                    } else if (filetype.toLowerCase().endsWith("gif")) {
                        filename = filename + ".gif";
                    }
                    File file = new File(filename);
                    // Creating the stream replaces any existing file at that path. An interrupted
                    // download leaves a partial file that the next attempt overwrites.
                    FileOutputStream out = new FileOutputStream(file);
                    // Copies in chunks of up to 5000 bytes. read returns how many bytes were
                    // filled, and only that many are written.
                    byte[] datacache = new byte[5000];
                    try {
                        while (true) {
                            int size = in.read(datacache);
                            // 读到流末尾则返回-1
                            if (size == -1)
                                break;
                            out.write(datacache, 0, size);
                        }
                        out.flush();
                    } finally {
                        // The file, the response stream and the connection are released before the
                        // path is returned or the error moves on to the catch blocks.
                        out.close();
                        in.close();
                        urlConn.disconnect();
                    }
                    return filename;
                } else {
                    errTemp = "服务器端返回错误状态：" + rspstatus;
                    urlConn.disconnect();
                    looptemp = false;
                }
            } catch (MalformedURLException e) {
                // 该url请确认，请重试。
                errTemp = "网址格式错误,请确认：" + url;
                looptemp = false;
            } catch (SocketTimeoutException e) {
                // 连接超时，请重试。
                Log.d("ZhuiNetworkError", "SocketTimeoutException:" + e.getMessage() + ",当前proxy：" + proxy);
                errTemp = "连接服务器超时，请重试";
                looptemp = false;
            } catch (IOException e) {
                // 网络连接错误，请确认您的网络是否正常
                Log.d("ZhuiNetworkError", "IOException:" + e.getMessage());
                retryCount++;
                if (retryCount <= 3) {
                    looptemp = true;
                } else {
                    errTemp = "网络连接错误，请确认您的网络是否正常。";
                    looptemp = false;
                }
                if ((String.valueOf(e.getMessage()).toLowerCase().indexOf("unreachable") > -1
                        || String.valueOf(e.getMessage()).toLowerCase().indexOf("unresolved") > -1) && !proxy) {
                    proxy = true;
                } else {
                    if (proxy) {
                        proxy = false;
                    }
                }
            } catch (Exception e) {
                errTemp = "出现错误：" + e.getMessage();
                looptemp = false;
            }
        }
        throw new Exception(errTemp);
    }

    /**
     * Streams an image into a stream the caller opened. On success the method closes out itself.
     * When it throws, out is left open for the caller. The retry and proxy rules match
     * GetJSONObject.
     */
    public static void DownloadImageToCacheFile(String url,
                                                FileOutputStream out) throws Exception {

        proxy = false;

        System.setProperty("http.keepAlive", "false");

        boolean looptemp = true;
        int retryCount = 0;
        String errTemp = "";

        while (looptemp) {
            try {
                HttpURLConnection urlConn = null;
                URL urlget = new URL(url);
                if (proxy || currentproxy) {
                    proxy = true;
                    urlConn = (HttpURLConnection) urlget
                            .openConnection(new Proxy(Proxy.Type.HTTP,
                                    new InetSocketAddress(proxyip, 80)));
                } else {
                    urlConn = (HttpURLConnection) urlget.openConnection();
                }
                urlConn.setConnectTimeout(timeout);
                urlConn.setReadTimeout(timeout);
                urlConn.setRequestMethod("GET");
                urlConn.setUseCaches(false);
                urlConn.setRequestProperty("Charset", "UTF-8");
                urlConn.setRequestProperty("Accept-Encoding", "gzip");// 使用gzip压缩方式
                // Adds a per-request Connection: Close header on top of the JVM-wide keep-alive
                // setting above.
                urlConn.setRequestProperty("Connection", "Close"); //加上Close限制每个connection的keepalive选项
                urlConn.connect();
                // 返回服务器响应的状态代码,判断是否连接成功
                int rspstatus = urlConn.getResponseCode();
                if (rspstatus == HttpURLConnection.HTTP_OK) {
                    currentproxy = proxy;
                    InputStream in = urlConn.getInputStream();
                    // 对gzip输入流进行解析
                    String ce = urlConn.getContentEncoding(); // 获取内容编码的类型
                    if (ce != null && ce.equalsIgnoreCase("gzip")) {
                        in = new GZIPInputStream(in);
                    }
                    byte[] datacache = new byte[5000];
                    // A retry writes the body from the start of the file again.
                    out.getChannel().truncate(0);
                    try {
                        while (true) {
                            // 读到流末尾则返回-1
                            int size = in.read(datacache);
                            if (size == -1)
                                break;
                            out.write(datacache, 0, size);
                        }
                        out.flush();
                    } finally {
                        in.close();
                        urlConn.disconnect();
                    }
                    // Closed only after a complete copy. A read failure inside the try skips this
                    // line, so a retry can still truncate and rewrite the same stream.
                    out.close();
                    return;
                } else {
                    errTemp = "服务器端返回错误状态：" + rspstatus;
                    urlConn.disconnect();
                    looptemp = false;
                }
            } catch (MalformedURLException e) {
                // 该url请确认，请重试。
                errTemp = "网址格式错误,请确认：" + url;
                looptemp = false;
            } catch (SocketTimeoutException e) {
                // 连接超时，请重试。
                Log.d("ZhuiNetworkError", "SocketTimeoutException:" + e.getMessage() + ",当前proxy：" + proxy);
                errTemp = "连接服务器超时，请重试";
                looptemp = false;
            } catch (IOException e) {
                // 网络连接错误，请确认您的网络是否正常
                Log.d("ZhuiNetworkError", "IOException:" + e.getMessage());
                retryCount++;
                if (retryCount <= 3) {
                    looptemp = true;
                } else {
                    errTemp = "网络连接错误，请确认您的网络是否正常。";
                    looptemp = false;
                }
                if ((String.valueOf(e.getMessage()).toLowerCase().indexOf("unreachable") > -1
                        || String.valueOf(e.getMessage()).toLowerCase().indexOf("unresolved") > -1) && !proxy) {
                    proxy = true;
                } else {
                    if (proxy) {
                        proxy = false;
                    }
                }
            } catch (Exception e) {
                errTemp = "出现错误：" + e.getMessage();
                looptemp = false;
            }
        }
        throw new Exception(errTemp);
    }

    /**
     * Loads an image into a Bitmap with a default GET and no gzip header.
     * BitmapFactory.decodeStream returns null for data it cannot decode, so callers can receive
     * null without an exception.
     */
    public static Bitmap ImageShow(String url) throws Exception {

        proxy = false;

        System.setProperty("http.keepAlive", "false");

        boolean looptemp = true;
        int retryCount = 0;
        String errTemp = "";

        while (looptemp) {
            try {
                HttpURLConnection urlConn = null;
                URL urlget = new URL(url);
                if (proxy || currentproxy) {
                    // Logs under a separate tag whether this attempt goes through the proxy.
                    Log.d("CheckNewService", "ImageShow Proxy Mode");
                    proxy = true;
                    urlConn = (HttpURLConnection) urlget
                            .openConnection(new Proxy(Proxy.Type.HTTP,
                                    new InetSocketAddress(proxyip, 80)));
                } else {
                    Log.d("CheckNewService", "ImageShow No Proxy Mode");
                    urlConn = (HttpURLConnection) urlget.openConnection();
                }
                urlConn.setConnectTimeout(timeout);
                urlConn.setReadTimeout(timeout);
                urlConn.setDoInput(true);
                // There is no status check. getInputStream opens the connection and throws an
                // IOException on error statuses, so a failing status takes the retry path instead
                // of ending at once.
                InputStream in = urlConn.getInputStream();
                Bitmap bmp = BitmapFactory.decodeStream(in);
                in.close();
                // The mode is stored only after the bitmap is decoded, so a failed read leaves
                // currentproxy unchanged.
                currentproxy = proxy;
                urlConn.disconnect();
                return bmp;
            } catch (MalformedURLException e) {
                // 该url请确认，请重试。
                errTemp = "网址格式错误,请确认：" + url;
                looptemp = false;
            } catch (SocketTimeoutException e) {
                // 连接超时，请重试。
                Log.d("ZhuiNetworkError", "SocketTimeoutException:" + e.getMessage() + ",当前proxy：" + proxy);
                errTemp = "连接服务器超时，请重试";
                looptemp = false;
            } catch (IOException e) {
                // 网络连接错误，请确认您的网络是否正常
                Log.d("ZhuiNetworkError", "IOException:" + e.getMessage());
                retryCount++;
                if (retryCount <= 3) {
                    looptemp = true;
                } else {
                    errTemp = "网络连接错误，请确认您的网络是否正常";
                    looptemp = false;
                }
                if ((String.valueOf(e.getMessage()).toLowerCase().indexOf("unreachable") > -1
                        || String.valueOf(e.getMessage()).toLowerCase().indexOf("unresolved") > -1) && !proxy) {
                    proxy = true;
                } else {
                    if (proxy) {
                        proxy = false;
                    }
                }
            } catch (Exception ex) {
                errTemp = "Exception ex：" + ex.getMessage();
                looptemp = false;
            }
        }
        throw new Exception(errTemp);
    }

    /**
     * 上传文件到服务器
     */
    public static JSONObject PostFile(String path, String params, FormFile[] files)
            throws Exception {
        // Sends params as text parts and each FormFile as a file part in one multipart/form-data
        // POST, then parses the 200 response as JSON. The retry and proxy rules match the other
        // methods.
        System.setProperty("http.keepAlive", "false");

        proxy = false;

        String errTemp = "";
        // Each part starts with "--" plus this value on its own line, and the body ends with "--"
        // plus this value plus "--". The boundary must match the one declared in the Content-Type
        // header below.
        String BOUNDARY = "7d4a6d158c9sf"; // 数据分隔线
        String MULTIPART_FORM_DATA = "multipart/form-data";
        boolean looptemp = true;
        int retryCount = 0;

        while (looptemp) {
            // The flag is cleared at the start of each pass, so only the IOException branch, which
            // sets it again, causes another attempt. Every other outcome returns or falls through
            // to the throw.
            looptemp = false;
            try {
                URL url = new URL(path);
                HttpURLConnection conn = null;
                if (proxy || currentproxy) {
                    proxy = true;
                    conn = (HttpURLConnection) url
                            .openConnection(new Proxy(Proxy.Type.HTTP,
                                    new InetSocketAddress(proxyip, 80)));
                } else {
                    conn = (HttpURLConnection) url.openConnection();
                }
                // Uploads get a 120-second connect timeout instead of the shared timeout field.
                conn.setConnectTimeout(120 * 1000);
                conn.setDoInput(true);// 允许输入流
                conn.setDoOutput(true);// 允许输出流
                conn.setUseCaches(false);// 不允许使用缓存
                conn.setRequestMethod("POST");// 请求方式
                conn.setRequestProperty("Connection", "Close");
                conn.setRequestProperty("Charset", "UTF-8");// 设置编码
                conn.setRequestProperty("Content-Type", MULTIPART_FORM_DATA
                        + "; boundary=" + BOUNDARY);

                conn.connect();

                StringBuilder sb = new StringBuilder();
                // The params string is split on "&" and then on "=", and only pieces with exactly
                // two parts become text fields, URL-decoded. For example, "a=1&b=x%20y&c&d=e=f"
                // yields a="1" and b="x y". The piece c and the piece d=e=f are dropped, and so is
                // "k=", because split discards trailing empty strings.
                String[] paramlist = params.split("&"); // 分析字段内容
                for (String paramtemp : paramlist) {
                    String[] paramtemps = paramtemp.split("=");
                    if (paramtemps.length == 2) {
                        sb.append("--" + BOUNDARY + "\r\n");
                        // name是post中传参的键
                        sb.append("Content-Disposition: form-data; name=\""
                                + paramtemps[0] + "\"" + "\r\n\r\n");
                        sb.append(URLDecoder
                                .decode(paramtemps[1], "UTF-8"));
                        sb.append("\r\n");
                    }
                }

                DataOutputStream outStream = new DataOutputStream(conn
                        .getOutputStream());
                // The text parts are encoded with the platform default charset, while the header
                // below only declares UTF-8.
                outStream.write(sb.toString().getBytes());

                // 发送文件数据
                for (FormFile file : files) {
                    // File headers are written with writeBytes, which keeps only the low byte of
                    // each char. The filename is URL-encoded to keep it ASCII, but the form name
                    // and content type go out as given.
                    StringBuilder sb1 = new StringBuilder();
                    // name是post中传参的键,filename是文件的名称
                    sb1.append("--" + BOUNDARY + "\r\n");
                    sb1.append("Content-Disposition: form-data;");
                    sb1.append("name=\"" + file.getFormname() + "\";");
                    sb1.append("filename=\""
                            + URLEncoder.encode(file.getFilname())
                            + "\"" + "\r\n");
                    sb1.append("Content-Type: " + file.getContentType()
                            + "\r\n\r\n");
                    outStream.writeBytes(sb1.toString());
                    // The raw file bytes are followed by the CRLF that ends the part before the
                    // next boundary.
                    outStream.write(file.getData(), 0, file.getData().length);
                    outStream.writeBytes("\r\n");
                }
                // The closing boundary must come last. After close, getResponseCode waits for the
                // server's reply.
                outStream.writeBytes("--" + BOUNDARY + "--" + "\r\n");
                outStream.flush();
                outStream.close();

                // 取得响应结果
                int rspstatus = conn.getResponseCode();
                if (rspstatus == HttpURLConnection.HTTP_OK) {
                    currentproxy = proxy;
                    InputStream in = conn.getInputStream();
                    String ce = conn.getContentEncoding(); // 获取内容编码的类型
                    if (ce != null && ce.equalsIgnoreCase("gzip"))
                        in = new GZIPInputStream(in);

                    // 以下方法的含义就表示：要将指定(字节流)in中的数据，按照指定编码方式转化成指定(字符流)的Reader中
                    // 这是网络编程中经常要用到的一种转化方式：字节流-->字符流
                    JSONTokener jp = new JSONTokener(new BufferedReader(
                            new InputStreamReader(in, "UTF-8")));
                    JSONObject json;
                    try {
                        json = new JSONObject(jp);
                    } finally {
                        in.close();
                        conn.disconnect();
                    }

                    return json;
                } else {
                    // A non-200 status leaves looptemp false, so the loop ends and the status goes
                    // into the thrown message.
                    errTemp = "服务器端返回错误状态：" + rspstatus;
                    conn.disconnect();
                }
            } catch (MalformedURLException e) {
                // 该url请确认，请重试。
                errTemp = "网址格式错误,请确认：" + path;
            } catch (SocketTimeoutException e) {
                // 连接超时，请重试。
                errTemp = "连接服务器超时，请重试";
            } catch (IOException e) {
                // 网络连接错误，请确认您的网络是否正常
                retryCount++;
                if (retryCount <= 3) {
                    looptemp = true;
                } else {
                    errTemp = "网络连接错误，请确认您的网络是否正常";
                }
                // Applies the same direct-to-proxy switching as GetJSONObject. A retry rebuilds
                // the whole multipart body from params and files.
                if ((String.valueOf(e.getMessage()).toLowerCase().indexOf("unreachable") > -1
                        || String.valueOf(e.getMessage()).toLowerCase().indexOf("unresolved") > -1) && !proxy) {
                    proxy = true;
                } else {
                    if (proxy) {
                        proxy = false;
                    }
                }
            } catch (JSONException err) {
                errTemp = "数据解析错误：" + err.getMessage();
            } catch (Exception e) {
                errTemp = "出现错误：" + e.getMessage();
            }
        }
        // Reached once a pass leaves looptemp false without returning, including after the fourth
        // IOException.
        throw new Exception(errTemp);
    }

}

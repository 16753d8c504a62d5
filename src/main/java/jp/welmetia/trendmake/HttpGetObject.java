/*
 * Fetches a URL's body with one HTTP GET and holds it as text. connect() opens the connection,
 * reads the body as UTF-8 only when the status is 200, and stores it in readSt, which getString()
 * then returns. Calling getString() before connect(), or after a failed connect(), gives an empty
 * string.
 */
package jp.welmetia.trendmake;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpGetObject {
    private URL url;
    /**
     * An empty string means no body; connect() derives its result from this field.
     */
    private String readSt;

    //コンストラクタ
    public HttpGetObject(URL u){
        this.url = u;
        this.readSt = "";
    }

    //リクエスト
    public boolean connect() {
        // URL接続
        HttpURLConnection con = null;
        // A reused object must not hand back an earlier response.
        readSt = "";
        try {
            con = getHttpURLConnection(url);
            // Redirects are not followed, so a 3xx response does not count as 200 and connect()
            // returns false.
            con.setRequestMethod("GET");
            //リダイレクトを自動で許可しない設定
            con.setInstanceFollowRedirects(false);
            con.setAllowUserInteraction(false);
            con.setUseCaches(false);
            con.setDoInput(true);
            // タイムアウト設定
            con.setConnectTimeout(100000);
            con.setReadTimeout(100000);

            //接続
            con.connect();
            // HTTPレスポンスコード1…200すなわちHTTP_OKなら
            if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
                // データを読み取る
                readSt = this.readInputStream(con.getInputStream());
            }
        } catch (IOException e) {

        } finally {
            //資源の開放
            if (con != null) {
                con.disconnect();
            }
        }

        // Returns false after an IOException, after a non-200 status, or after a 200 with an empty
        // body.
        return (!readSt.equals(""));
    }

    //取得文字列返却
    public String getString(){
        return readSt;
    }

    // InputStreamをStringに変換
    private String readInputStream(InputStream in) throws IOException {
        StringBuffer sb = new StringBuffer();
        BufferedReader br = new BufferedReader(new InputStreamReader(in, "UTF-8"));

        String st = "";
        // readLine drops line terminators, so a body with the two lines "a" and "b" is stored as
        // "ab".
        while ((st = br.readLine()) != null) {
            sb.append(st);
        }

        try{
            in.close();
        }catch(Exception e){
            e.printStackTrace();
        }
        return sb.toString();
    }

    // HTTP and HTTPS alike; HTTPS keeps the platform's certificate and host name checks.
    private HttpURLConnection getHttpURLConnection(URL url) {
        try {
            return (HttpURLConnection)url.openConnection();
        } catch (Exception e) {
            // connect() catches only IOException, so this wrapped exception passes out of
            // connect() to its caller.
            throw new RuntimeException(e);
        }
    }
}

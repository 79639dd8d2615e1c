/*
 * Turns text into speech by posting it to a remote speech service and streaming the returned wav
 * audio, re-timed by one shared AudioBuffer, to an IAudioCallback. The constructor maps the stored
 * preferences to request parameters and a tempo once. Each synthesize call then runs one request
 * on its own thread, feeds the body to the encoder in fixed-size chunks and hands the processed
 * PCM to the callback, ending with onComplete on success and the error handler otherwise.
 */
package app.tts.naver;

import tts.remote.audio.IAudioCallback;

import com.elvator.support.Log;
import com.elvator.support.tts.InVoicePreference;
import com.elvator.support.tts.NaverTTSChecker;
import com.elvator.support.ui.CommonListFragment;
import com.elvator.texttoaudio.AudioBuffer;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class NaverTtsStreamer {

    private String speaker;
    private int volume;
    private int speedOffset;
    private int pitch;
    private int emotion;
    private int emotionStrength;
    private float speedRate;

    private final AudioBuffer encoder = new AudioBuffer(16000, 1);
    private final CommonListFragment.RefreshRequestHandler errorHandler;

    /**
     * errorHandler is told, instead of the callback's onComplete, when a text gets no speech: no
     * network, an error answer or a failed request.
     */
    public NaverTtsStreamer(InVoicePreference pref, String lang, CommonListFragment.RefreshRequestHandler errorHandler) {
        this.errorHandler = errorHandler;
        // The role looked up for the preference and language has its first three characters
        // dropped to form the speaker parameter.
        speaker = InVoicePreference.getNaverClovaRole(pref.getNaverClovaRole(), lang).substring(3);
        // Volume and pitch preferences are shifted by 5, so a stored 5 is sent as 0 and a stored 2
        // as -3.
        volume = pref.getNaverClovaVolume() - 5;
        pitch = pref.getNaverClovaPitch() - 5;
        emotion = pref.getNaverClovaEmotion();
        emotionStrength = pref.getNaverClovaEmotionStrength();
        speedRate = 1.0f;
        speedOffset = 0;

        // Speed at or above 5 speeds playback up locally through the tempo while the service gets
        // speed 0; below 5 the service gets the negative offset and the tempo stays 1.0. For
        // example 7 gives tempo 1.6, and 3 gives speed -2.
        int speed = pref.getNaverClovaSpeed();
        if (speed >= 5) {
            speedRate += 0.3f * (speed - 5);
        } else speedOffset = speed - 5;
        encoder.setTempo(speedRate);
    }

    /**
     * The lock only covers starting the thread. Each call runs on its own thread with its own
     * connection.
     */
    public synchronized void synthesize(String text, final IAudioCallback callback) {
        new Thread(() -> {
            boolean success = false;
            HttpURLConnection connection = null;
            try {
                // A single-pass loop, so a failed check can break out and the end is still told
                // in finally.
                do {
                    // A failed check leaves success false, so the error handler is told without
                    // any request being sent.
                    if (!NaverTTSChecker.getInstance().check()) {
                        break;
                    }
                    String encodedText = URLEncoder.encode(text, "UTF-8");
                    // POST 방식으로 서버에 요청한다.
                    // The system property elvator.naver.server (e.g. http://127.0.0.1:PORT) stands for the
                    // scheme, host and port, so a local server can answer.
                    String apiURL = System.getProperty("elvator.naver.server", "https://naveropenapi.apigw.ntruss.com") + "/tts-premium/v1/tts";
                    URL url = new URL(apiURL);
                    connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestMethod("POST");
                    // 발급받은 client ID를 적어준다.
                    connection.setRequestProperty("X-NCP-APIGW-API-KEY-ID", "YOUR_CLIENT_ID");
                    // 발급받은 client Secret을 적어준다.
                    connection.setRequestProperty("X-NCP-APIGW-API-KEY", "YOUR_CLIENT_SECRET");
                    // sampling-rate 16000 matches the rate the AudioBuffer was built with, and
                    // format=wav yields the header that is skipped below.
                    String postParams = "speaker=" + speaker + "&volume=" + volume + "&speed=" + speedOffset + "&pitch=" +
                            pitch + "&emotion=" + emotion + "&emotion-strength=" + emotionStrength + "&sampling-rate=16000&format=wav&text=" + encodedText;
                    // post request
                    connection.setDoOutput(true);

                    DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
                    wr.writeBytes(postParams);
                    wr.flush();
                    wr.close();
                    int responseCode = connection.getResponseCode();
                    if (responseCode == HttpURLConnection.HTTP_OK) { // 정상 호출
                        // The encoder is shared by every request of this streamer, so the lock
                        // keeps two texts from mixing their samples in it or draining each other's
                        // output.
                        synchronized (encoder) {
                        try (InputStream is = connection.getInputStream()) {
                        // 44字节头部信息
                        new DataInputStream(is).readFully(new byte[44]);
                        byte[] buffer = new byte[1024];
                        // Samples collect in a 32000-byte buffer and reach the encoder only as
                        // full chunks, apart from the final remainder.
                        byte[] bufferPCM = new byte[1600 * 10 * 2];
                        int read, index = 0;
                        while((read = is.read(buffer)) != -1) {
                            // When a read fills the chunk, the room left is copied, the full chunk
                            // is written and the rest moves to the front: index 31500 and read
                            // 1024 copy 500 bytes, write 32000 and carry 524, leaving index 524.
                            if (bufferPCM.length - index <= read) {
                                System.arraycopy(buffer, 0, bufferPCM, index, bufferPCM.length - index);
                                encoder.write(bufferPCM, bufferPCM.length);
                                if (read - (bufferPCM.length - index) > 0) { // 拷贝下一份
                                    System.arraycopy(buffer, bufferPCM.length - index, bufferPCM, 0, read - (bufferPCM.length - index));
                                }
                                index = read - (bufferPCM.length - index);
                                // The encoder's ready output is drained after each full chunk,
                                // with available() doubled to size the byte array.
                                while ((read = encoder.available()) > 0) {
                                    byte[] pcm = new byte[read * 2];
                                    encoder.read(pcm, pcm.length);
                                    callback.onAudioData(pcm, 0, pcm.length);
                                }
                            } else { // 放入缓冲区
                                System.arraycopy(buffer, 0, bufferPCM, index, read);
                                index += read;
                            }
                        }
                        // At end of stream the partial chunk is written, flush pushes out what the
                        // encoder still holds, and the last drain reaches the callback before
                        // onComplete.
                        if (index > 0) {
                            encoder.write(bufferPCM, index);
                        }
                        encoder.flush();
                        while ((read = encoder.available()) > 0) {
                            byte[] pcm = new byte[read * 2];
                            encoder.read(pcm, pcm.length);
                            callback.onAudioData(pcm, 0, pcm.length);
                        }
                        }
                        }
                        success = true;
                    } else {  // 에러 발생
                        // The error body is logged and the text fails.
                        BufferedReader br = new BufferedReader(new InputStreamReader(connection.getErrorStream()));
                        String inputLine;
                        StringBuffer response = new StringBuffer();
                        while ((inputLine = br.readLine()) != null) {
                            response.append(inputLine);
                        }
                        br.close();
                        Log.e("Util_", "eeee========:" + response);
                    }
                } while (false);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    if (connection != null) {
                        // Disconnecting comes before the callback or error handler is told, and
                        // exceptions from either are only printed.
                        connection.disconnect();
                    }
                    if (success) {
                        callback.onComplete();
                    } else {
                        errorHandler.onRefreshRequest(null);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }
}

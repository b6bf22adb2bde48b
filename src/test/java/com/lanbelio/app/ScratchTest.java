package com.lanbelio.app;

import static org.junit.Assert.*;
import android.net.Uri;
import com.lanbelio.stubs.FolderProvider;
import okhttp3.mockwebserver.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ScratchTest {
    @Test
    public void download() throws Exception {
        MockWebServer server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override public MockResponse dispatch(RecordedRequest r) {
                String p = r.getPath();
                if (p.endsWith("master.m3u8")) return new MockResponse().setBody("#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=800000,RESOLUTION=854x480\n480/index.m3u8\n#EXT-X-STREAM-INF:BANDWIDTH=2800000,RESOLUTION=1280x720\n720/index.m3u8\n");
                if (p.endsWith("index.m3u8")) return new MockResponse().setBody("#EXTM3U\n#EXTINF:6,\nseg0.ts\n#EXTINF:6,\nseg1.ts\n#EXTINF:6,\nseg2.ts\n#EXT-X-ENDLIST\n");
                return new MockResponse().setBody(p);
            }
        });
        server.start();
        Uri tree = FolderProvider.install();
        StorageSettings.saveDownloadDir(RuntimeEnvironment.getApplication(), tree);
        String master = server.url("/s/master.m3u8").toString();
        java.util.List<VideoSource> q = HlsDownloader.qualities(master);
        assertEquals("720p", q.get(0).quality);
        HlsDownloader.download(RuntimeEnvironment.getApplication(), q.get(0).url, "A - Episode 1 - 720p", 2, (pc, d, t) -> System.out.println(pc + " " + d + "/" + t), () -> false);
        File[] files = FolderProvider.folder().listFiles();
        System.out.println(java.util.Arrays.toString(files));
        System.out.println(new String(Files.readAllBytes(files[0].toPath())));
    }
}

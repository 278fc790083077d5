/*
 * Builds a page that first installs a clxInlineVideoMute callback counting denials and then loads
 * SCRIPT. It then tries to unmute two videos: one declared in the markup, and one created after
 * SCRIPT ran. Chromium runs the page's timers and prints the final DOM. The test reads a result
 * line that the page writes. The expected "true,true,2" means both videos stay muted and each
 * unmute attempt is reported once.
 */
package io.cloudx.sdk.internal.renderer.mraid

import org.junit.Assert.assertEquals
import org.junit.Test
import java.io.File
import java.nio.file.Files
import java.util.concurrent.TimeUnit

/** Runs SCRIPT in Debian's headless Chromium, the engine of Android's WebView. */
class InlineVideoMuteJavaScriptTest {

    @Test
    fun scriptKeepsScriptUnmutedVideosMutedAndReportsTheDenials() {
        // The temporary folder holds the page, the Chromium profile and its log, and it is deleted
        // once the output has been read.
        val dir = Files.createTempDirectory("inline-video-mute").toFile()
        val page = File(dir, "page.html")
        // The second video's unmute runs in a 100 ms timer after it joins the document, and the
        // result is written 100 ms later.
        page.writeText(
            """
            <html><body>
            <script>
              window.denials = 0;
              window.clxInlineVideoMute = { onUnmuteDenied: function() { window.denials++; } };
            </script>
            <script>${InlineVideoMuteJavaScript.SCRIPT}</script>
            <video id="withControls" controls muted></video>
            <script>
              var first = document.getElementById('withControls');
              first.muted = false;
              first.removeAttribute('muted');
              var added = document.createElement('video');
              document.body.appendChild(added);
              setTimeout(function() {
                added.muted = false;
                added.removeAttribute('muted');
                setTimeout(function() {
                  var out = document.createElement('pre');
                  out.id = 'result';
                  out.textContent = first.muted + ',' + added.muted + ',' + window.denials;
                  document.body.appendChild(out);
                }, 100);
              }, 100);
            </script>
            </body></html>
            """.trimIndent()
        )
        // --virtual-time-budget=2000 lets both timers fire in virtual time before --dump-dom
        // prints the DOM to stdout. Stderr goes to a log file so it cannot mix into that output.
        val process = ProcessBuilder(
            "chromium", "--headless", "--no-sandbox", "--disable-gpu", "--disable-background-networking",
            "--disable-component-update", "--disable-sync", "--no-first-run",
            "--user-data-dir=${File(dir, "profile")}", "--virtual-time-budget=2000", "--dump-dom", page.toURI().toString(),
        ).redirectError(File(dir, "chromium.log")).start()
        // Stdout is read to the end before waitFor, so Chromium cannot stall on a full output
        // pipe.
        val dom = process.inputStream.bufferedReader().readText()
        process.waitFor(60, TimeUnit.SECONDS)
        dir.deleteRecursively()

        // If the result element never appears, find gives null and the assertion fails against the
        // expected string.
        assertEquals("true,true,2", Regex("<pre id=\"result\">([^<]*)</pre>").find(dom)?.groupValues?.get(1))
    }
}

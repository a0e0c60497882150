/*
 * Exercises the bridge's audio downloads against a local HTTP server started for each test. A
 * download runs on its own thread and reports progress to the page, so finish() polls the main
 * looper until it sees the final 100 or -1 for that id. The tests then check the files under the
 * app's "dl" folder: a complete <id>.mp3, no leftover <id>.part, and nothing at all after a
 * failure. list, path and remove are checked on that same folder.
 */
package com.lanmetra.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/** Jobs 5 and 6: audio downloads from a server of the test's own on this machine, and the files they leave. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest{
 /**
  * Fills the 100000-byte body with i mod 256, so a truncated or reordered copy fails the byte
  * comparison.
  */
 static final byte[] MP3=new byte[100000];static{for(int i=0;i<MP3.length;i++)MP3[i]=(byte)i;}
 HttpServer srv; String base; MainActivity a; ShadowWebView web; MainActivity.Bridge b; File dl;
 @Before public void up()throws Exception{
  // Port 0 lets the system pick a free port, and base is built from the port actually bound.
  srv=HttpServer.create(new InetSocketAddress("127.0.0.1",0),0);base="http://127.0.0.1:"+srv.getAddress().getPort();
  srv.createContext("/a.mp3",x->{x.sendResponseHeaders(200,MP3.length);x.getResponseBody().write(MP3);x.close();});
  // Declares the full length but writes only 50000 bytes before closing, so the client sees the
  // body end early.
  srv.createContext("/cut",x->{x.sendResponseHeaders(200,MP3.length);x.getResponseBody().write(MP3,0,50000);x.close();});
  // A 302 with no body (-1) that points at the full file.
  srv.createContext("/moved",x->{x.getResponseHeaders().add("Location",base+"/a.mp3");x.sendResponseHeaders(302,-1);x.close();});
  srv.start();
  a=Robolectric.setupActivity(MainActivity.class);web=shadowOf(a.w);b=(MainActivity.Bridge)web.getJavascriptInterface("HudaNative");dl=new File(a.getFilesDir(),"dl");
 }
 @After public void down(){srv.stop(0);}
 /** Waits for the download thread's last call into the page. */
 String finish(String id)throws Exception{
  for(int k=0;k<400;k++){shadowMainLooper().idle();String js=web.getLastEvaluatedJavascript();
   // Stops at the first final report for this id, where 100 means done and -1 means failed. After
   // about 10 s it returns whatever was last sent, so the assertion shows it.
   if(js!=null&&js.matches(".*'"+id+"',(100|-1)\\)"))return js;Thread.sleep(25);}
  return web.getLastEvaluatedJavascript();
 }
 @Test public void downloadSavesTheFile()throws Exception{
  b.download(base+"/a.mp3","7");
  assertEquals("window.onDl&&window.onDl('7',100)",finish("7"));
  assertArrayEquals(MP3,Files.readAllBytes(new File(dl,"7.mp3").toPath()));assertFalse(new File(dl,"7.part").exists());
 }
 @Test public void downloadFollowsARedirect()throws Exception{
  b.download(base+"/moved","8");
  assertEquals("window.onDl&&window.onDl('8',100)",finish("8"));assertEquals(MP3.length,new File(dl,"8.mp3").length());
 }
 @Test public void failedDownloadLeavesNoFile()throws Exception{
  // /missing has no handler, so the server answers 404.
  b.download(base+"/missing","9");
  assertEquals("window.onDl&&window.onDl('9',-1)",finish("9"));assertFalse(new File(dl,"9.mp3").exists()||new File(dl,"9.part").exists());
  // The connection drops halfway through the body.
  b.download(base+"/cut","10");
  assertEquals("window.onDl&&window.onDl('10',-1)",finish("10"));assertFalse(new File(dl,"10.mp3").exists()||new File(dl,"10.part").exists());
 }
 @Test public void listPathAndRemove()throws Exception{
  assertEquals("",b.list());
  dl.mkdirs();new File(dl,"7.mp3").createNewFile();new File(dl,"8.part").createNewFile();
  // Only finished .mp3 files are listed, each id followed by a comma; the .part file is skipped.
  assertEquals("7,",b.list());
  // The "../" is dropped, and the result is the file URL of 7.mp3 inside the download folder.
  assertEquals("file://"+new File(dl,"7.mp3").getAbsolutePath(),b.path("../7"));
  b.remove("7");assertFalse(new File(dl,"7.mp3").exists());assertEquals("",b.list());
 }
}

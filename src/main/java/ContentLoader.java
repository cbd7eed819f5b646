/*
 * Downloads a URL on a background thread and, unless a cancel came in meanwhile, stores the body
 * in App.game.content and picks the game's next state. load starts a request, and cancel bumps a
 * counter that every request compares against its own snapshot.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

 // Fetches a URL in the background.
 
public final class ContentLoader implements Runnable 
  {
  static int generation;

  public boolean loading;

  String url;
  int mode;
  
  public final void run()
    {
    // A cancel during the download makes this differ from generation, and then neither content nor
    // nextState is touched.
    int request = generation; 
    int returnTo = 18;  
    int len;

    try
      {
      HttpConnection httpConnection;
      InputStream inputStream;
      
      if ((httpConnection = (HttpConnection)Connector.open (url, Connector.READ, true)).getResponseCode() == HttpConnection.HTTP_OK)
        {
        len = (int)httpConnection.getLength();
        inputStream = httpConnection.openInputStream();
        // An unknown length (getLength returns -1) caps the read at 1024 bytes.
        int limit = len > 0 ? len : 1024;
        byte [] chunk = new byte [1024];
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        int count;

        while (received.size() < limit &&
               (count = inputStream.read (chunk, 0, Math.min (chunk.length, limit - received.size()))) > 0)
          received.write (chunk, 0, count);

        byte [] buffer = received.toByteArray();
        len = buffer.length;
        inputStream.close();
        httpConnection.close();

        if (request == generation)
          {
          App.game.content = "";
          
          for (int i = 0; i < len; i++)
            App.game.content = new StringBuffer().append (App.game.content).append ((char)buffer [i]).toString();

          returnTo = mode == 0 ? 7 : 17;
          }
        }
      }
    catch (Exception e) {}

    // A non-OK response or a swallowed exception leaves returnTo at its starting value, and the
    // state only moves while the game is still in state 16.
    if (request == generation && App.game.state == 16)
      App.game.nextState = returnTo;

    loading = false;
    }

  
  public final void cancel()
    {
    generation++;
    mode = 0;
    }
  
  
  public final void load (String urlPath)
    {
    url = urlPath;
    loading = true;
    new Thread (this).start();
    }
  }

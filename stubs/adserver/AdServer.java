// Stand-in for the ad server, which can't be had here: a loopback HTTP server (the JDK's own).
// get_notify_id.php answers with the ad file `ad` from the folder it is given, any other path with the
// file of that name in the folder (icon, previews), 404 when there is none. "{host}" in an ad file becomes
// this server's own address, so that the ad's image URLs point back here. It prints each request.
// By itself: java stubs/adserver/AdServer.java stubs/data 18089 ad1.xml
package adserver;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AdServer
{
    public final List<URI> requests = new CopyOnWriteArrayList<URI>();
    public volatile String ad;
    private final HttpServer server;

    public AdServer( final File dir, int port, String ad ) throws IOException
    {
        this.ad = ad;
        server = HttpServer.create( new InetSocketAddress( InetAddress.getLoopbackAddress(), port ), 0 );
        server.createContext( "/", exchange -> {
            URI uri = exchange.getRequestURI();
            System.out.println( "ad server: GET " + uri );
            requests.add( uri );
            String path = uri.getPath();
            String name = path.substring( path.lastIndexOf( '/' ) + 1 );
            boolean isAd = name.equals( "get_notify_id.php" );
            File file = new File( dir, isAd ? this.ad : name );
            byte[] body = file.isFile() ? Files.readAllBytes( file.toPath() ) : new byte[0];
            if ( isAd )
            {
                String host = "http://" + exchange.getRequestHeaders().getFirst( "Host" )
                        + path.substring( 0, path.lastIndexOf( '/' ) + 1 );
                body = new String( body, StandardCharsets.UTF_8 ).replace( "{host}", host )
                        .getBytes( StandardCharsets.UTF_8 );
            }
            exchange.sendResponseHeaders( file.isFile() ? 200 : 404, body.length > 0 ? body.length : -1 );
            try ( OutputStream out = exchange.getResponseBody() )
            {
                out.write( body );
            }
        } );
        server.start();
    }

    public void stop()
    {
        server.stop( 0 );
    }

    public static void main( String[] args ) throws IOException
    {
        new AdServer( new File( args[0] ), Integer.parseInt( args[1] ), args[2] );
        System.out.println( "ad server on http://127.0.0.1:" + args[1] + "/adsys/" );
    }
}

package com.belridor.st12offline;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Fetches a URL over HTTP into a file, telling a listener of its progress.
 */
public final class DownloadUtils {
    public interface ProgressListener {
        /**
         * How many bytes arrive between two onProgress calls; asked once the total is known.
         */
        int getBufferSize();

        void setTotalBytes( long totalBytes );

        /**
         * @return true to stop the download, which then removes the partial file
         */
        boolean onProgress( long progress );
    }

    private DownloadUtils()
    {
    }

    /**
     * Throws IOException when the answer is not a success, when its Content-Type is one of the
     * unacceptable MIME types, or when the transfer fails; no file is left behind then.
     */
    public static void download( String url, File file, String acceptHeader, Collection<String> unacceptableMimeTypes, ProgressListener listener ) throws IOException
    {
        HttpURLConnection connection = (HttpURLConnection)new URL( url ).openConnection();
        try {
            if( acceptHeader != null )
                connection.setRequestProperty( "Accept", acceptHeader );
            int code = connection.getResponseCode();
            if( code < 200 || code >= 300 )
                throw new IOException( "HTTP " + code + " " + connection.getResponseMessage() + ": " + url );
            String contentType = connection.getContentType();
            if( contentType != null && unacceptableMimeTypes != null ) {
                String mimeType = contentType.split( ";" )[0].trim().toLowerCase( Locale.US );
                if( unacceptableMimeTypes.contains( mimeType ) )
                    throw new IOException( "Unacceptable content type " + mimeType + ": " + url );
            }
            listener.setTotalBytes( connection.getContentLength() );
            int bufferSize = listener.getBufferSize();
            boolean stopped = false;
            try( InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream( file ) ) {
                byte[] buffer = new byte[8192];
                long progress = 0;
                long reported = 0;
                for( int n; !stopped && (n = in.read( buffer )) != -1; ) {
                    out.write( buffer, 0, n );
                    progress += n;
                    if( progress - reported >= bufferSize ) {
                        reported = progress;
                        stopped = listener.onProgress( progress );
                    }
                }
                if( !stopped && (progress != reported || progress == 0) )
                    stopped = listener.onProgress( progress );
            }
            catch( IOException e ) {
                file.delete();
                throw e;
            }
            if( stopped )
                file.delete();
        }
        finally {
            connection.disconnect();
        }
    }
}

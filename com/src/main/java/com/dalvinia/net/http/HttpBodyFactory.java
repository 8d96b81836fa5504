/*
 * Generates a placeholder body for a message, sized from its headers. A Content-Length value is
 * parsed with Integer.parseInt, so a non-numeric value throws NumberFormatException. If there is
 * none but Transfer-Encoding is present, the chunked path throws RuntimeException, and with
 * neither header the message is left unchanged.
 */
package com.dalvinia.net.http;

public class HttpBodyFactory {
    public static void fillMessageBody( HttpMessage message ) {
        HeaderSet headers = message.getHeaders();
        int index = headers.findHeaderByID( HeaderID.CONTENT_LENGTH );
        if ( index > -1 ) {
            fillUnencodedMessageBody( message, Integer.parseInt( headers.getHeaderValue( index ) ) );
            return;
        }
        
        index = headers.findHeaderByID( HeaderID.TRANSFER_ENCODING );
        if ( index > -1 ) {
            fillChunkedMessageBody( message );
            return;
        }
    }
    
    private static void fillUnencodedMessageBody( HttpMessage message, int length ) {
        // Each block is 100 digits then a newline: for length 103, bytes 0-99 are digits, byte 100
        // is '\n' and bytes 101-102 are '0' and '1'; length 0 gives an empty body.
        byte[] body = new byte[ length ];
        int pos = 0;
        // Fill with blocks of ten rows of the digits 0-9, each block followed by a newline.
        while ( pos < length ) {
            outer_loop:
            for ( int row=0; row < 10; row++ ) {
                for ( int col=0; col < 10; col++ ) {
                    if ( pos < length ) {
                        body[ pos++ ] = (byte)( 0x30 + col );
                    } else {
                        break outer_loop;
                    }
                    
                    if ( row == 9 && col == 9 ) {
                        break outer_loop;
                    }
                }
            }
            
            if ( pos < length ) {
                body[ pos++ ] = '\n';
            }
        }
        
        MessageBody msg_body = message.getBody();
        if ( msg_body == null ) {
            message.setBody( new MessageBody( body ) );
        } else {
            msg_body.setBytes( body );
        }
    }
    
    private static void fillChunkedMessageBody( HttpMessage message ) {
        throw new RuntimeException( "Unimplemented Feature: " + message.toString() );
    }
}

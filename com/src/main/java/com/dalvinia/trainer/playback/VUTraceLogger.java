/*
 * Records a virtual user's playback into an archive: each repeat gets its own event log, and each
 * HTTP exchange gets its own raw byte file. Lifecycle and transaction events go to a
 * VUEventLogger, which prepareLog opens against a fresh repeat archive and close shuts when a
 * bytecode program ends or the user stops. When a connection opens, this logger registers for that
 * channel's I/O, and every byte read or written is appended to the transaction file mapped to the
 * channel. That file is created on first use and closed when the response completes or the
 * transaction fails, so the next request on the same connection starts a new file.
 */
package com.dalvinia.trainer.playback;

import com.aldelix.util.Debug;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.io.ChannelConnectionHandler;
import com.dalvinia.net.http.io.ServerConnectionHandler;
import com.dalvinia.net.io.BaseChannelHandler;
import com.dalvinia.net.io.ChannelIOListener;
import com.dalvinia.net.io.IOChannelHandler;
import com.dalvinia.trainer.model.testarchive.ArchivedVU;
import com.dalvinia.trainer.model.testarchive.ArchivedVURepeat;
import com.dalvinia.util.ByteArrayBuffer;
import com.dalvinia.util.FileMessageLogger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.HashMap;

public class VUTraceLogger implements VUEventListener,ChannelIOListener {
    /** Create new VUTraceLogger.
     * Logging will stop when the user is stopped,
     * or a bytecode program has finished. */
    public VUTraceLogger(VirtualUser vu,ArchivedVU parent_vu_archive) {
        _user=vu;
        _archive=parent_vu_archive;
    }

    public void started() {
        // started always opens a new repeat log, while bcStarted opens one only when none is open,
        // so a program starting after a plain start shares that log.
        prepareLog();
        _event_logger.started();
    }
    public void paused() {_event_logger.paused();}

    public void stop() {
        if(_event_logger!=null) _event_logger.stop();
        close();
    }

    public void thinking(boolean is_thinking) {_event_logger.thinking(is_thinking);}

    public void bcStarted() {
        if(_event_logger==null) prepareLog();
        _event_logger.bcStarted();
    }

    public void loopStarted() {_event_logger.loopStarted();}
    public void loopEnded(boolean success) {_event_logger.loopEnded(success);}

    public void bcEnded(boolean success) {
        _event_logger.bcEnded(success);
        // Ending a program closes the repeat log; the next bcStarted then opens a new repeat
        // archive.
        close();
    }

    public void pageStarted(Object page) {_event_logger.pageStarted(page);}
    public void pageEnded(Object page,boolean success) {_event_logger.pageEnded(page,success);}

    public void errorRecorded(com.aldelix.util.Error e) {
        _event_logger.errorRecorded(e);
    }

    public void connectionInitiated(ChannelConnectionHandler h) {_event_logger.connectionInitiated(h);}
    public void connectionOpened(ChannelConnectionHandler h) {
        // Registering for channel I/O here is what feeds channelBytesRead and channelBytesWritten
        // for this connection.
        _event_logger.connectionOpened(h);
        ((ServerConnectionHandler )h).addChannelIOListener(this);
    }
    public void connectionClosed(ChannelConnectionHandler h,com.aldelix.util.Error e) {
        // Taken off even when the log is already closed (a connection closed between repeats):
        // otherwise the next connectionOpened on the same handler adds it twice and every byte is
        // logged twice.
        ((ServerConnectionHandler )h).removeChannelIOListener(this);
        if(_event_logger==null) return; // can be receiving final connectionClosed messages, after VU stopped!

        _event_logger.connectionClosed(h,e);
    }
    public void requestStarted(HttpTransaction txn,ChannelConnectionHandler h) {
        _event_logger.requestStarted(txn,h);
        // The transaction file is keyed by the underlying channel handler, the same key
        // closeTransactionLogger removes, and its name is written to the event log to link the
        // two.
        TxnLogFile tlf=getTransactionLogger(((ServerConnectionHandler )h).getUnderlyingChannelHandler());
        _event_logger.logMessage("log="+tlf._log_file.getName()+
                ", connection handler# = "+h.handlerID());
    }

    public void requestCompleted(HttpTransaction txn,ChannelConnectionHandler h) {
        _event_logger.requestCompleted(txn,h);
        TxnLogFile tlf=getTransactionLogger(((ServerConnectionHandler )h).getUnderlyingChannelHandler());
        try {
            // The separator marks the end of the request in the transaction file; the response
            // bytes that follow are appended after it.
            tlf._output_stream.write(CLOSE_TXN_TEXT.getBytes());
        } catch (IOException e) {
            Debug.log.out("VUTraceLogger.requestCompleted() - ",e);
        }
    }

    public void responseStarted(HttpTransaction txn,ChannelConnectionHandler h) {if(_event_logger!=null) _event_logger.responseStarted(txn,h);}

    public void responseCompleted(HttpTransaction txn,ChannelConnectionHandler h) {
        if(_event_logger!=null) _event_logger.responseCompleted(txn,h);
        // Closing and unmapping the file here means the next request on this connection gets a
        // fresh transaction file from getTransactionLogger.
        closeTransactionLogger(h);
    }

    public void transactionRestartedForCAN(HttpTransaction txn, ChannelConnectionHandler h) {if(_event_logger!=null) _event_logger.transactionRestartedForCAN(txn,h);}
    public void transactionFailure(HttpTransaction txn,ChannelConnectionHandler h,com.aldelix.util.Error e) {
        if(_event_logger!=null) _event_logger.transactionFailure(txn,h,e);
        closeTransactionLogger(h);
    }

    public void channelBytesRead(IOChannelHandler h,ByteBuffer bb) {
        TxnLogFile tlf=getTransactionLogger(h);
        if(tlf==null) return;
        OutputStream os=tlf._output_stream;
        if(os==null) return;

        // mark and reset restore the buffer's position after its remaining bytes are copied, so
        // the caller's buffer is left unconsumed.
        bb.mark();
        ByteArrayBuffer bab=new ByteArrayBuffer(bb.remaining());
        bab.readBytes(bb,bb.remaining());
        bb.reset();
        try {
            os.write(bab.peekByteArray());
        } catch (IOException e) {
            Debug.log.out("VUTraceLogger.channelBytesRead()",e);
        }
    }

    public void channelBytesWritten(IOChannelHandler h,ByteBuffer bb,int off) {
        TxnLogFile tlf=getTransactionLogger(h);
        if(tlf==null) return;
        OutputStream os=tlf._output_stream;
        if(os==null) return;

        // As in channelBytesRead, the remaining bytes are copied and the position restored before
        // they are written.
        bb.mark();
        ByteArrayBuffer bab=new ByteArrayBuffer(bb.remaining());
        bab.readBytes(bb,bb.remaining());
        bb.reset();
        try {
            os.write(bab.peekByteArray());
        } catch (IOException e) {
            Debug.log.out("VUTraceLogger.channelBytesRead()",e);
        }
    }

    private void prepareLog() {
        // A new repeat archive is created on each call. If its log file cannot be opened, the
        // error is only logged and _event_logger keeps its previous value.
        _repeat_archive=_archive.createVURepeat();
        try {
            _event_logger=new VUEventLogger(_user,new FileMessageLogger(_repeat_archive.getLogfile()));
        } catch (FileNotFoundException e) {
            Debug.log.out("VUTraceLogger.VUTraceLogger() - unable to open log file",e);
        }
    }

    private TxnLogFile getTransactionLogger(IOChannelHandler h) {
        TxnLogFile tlf=(TxnLogFile)_connection_streams.get(h);
        if(tlf!=null) return tlf;

        // Each new connection or transaction gets a fresh file from the current repeat archive. If
        // the file cannot be opened, or no repeat archive is open, null is returned and callers
        // skip logging.
        if(_repeat_archive==null) return null;
        File f=_repeat_archive.createTransaction();
        FileOutputStream fos;
        try {
            fos=new FileOutputStream(f);
        } catch (FileNotFoundException e) {
            Debug.log.out("VUTraceLogger.connectionOpened()",e);
            return null;
        }

        // The stream stays mapped to the handler until closeTransactionLogger removes it, so later
        // reads and writes on the channel append to this same file.
        tlf=new TxnLogFile(f,fos,h);
        _connection_streams.put(h,tlf);
        return tlf;
    }

    private void closeTransactionLogger(ChannelConnectionHandler h) {
        BaseChannelHandler bh=((ServerConnectionHandler )h).getUnderlyingChannelHandler();
        // The entry is removed before closing, and a failed close is ignored, so the handler is
        // always unmapped and gets a new file next time.
        TxnLogFile tlf=(TxnLogFile)_connection_streams.remove(bh);
        if(tlf==null) return;
        
        OutputStream os=tlf._output_stream;
        if(os==null) return;
        try {
            os.close();
        } catch (IOException e) {
            // ignore it
        }
    }

    private void close() {
        // The event logger is removed from the user's listeners before it is closed, so no further
        // events reach a closed log. Clearing _repeat_archive makes getTransactionLogger return
        // null until the next repeat is prepared.
        if(_event_logger!=null) {
            _user.removeVUEventListener(_event_logger);
            _event_logger.close();
            _event_logger=null;
        }
        _repeat_archive=null;
    }

    protected void finalize() throws Throwable {
        super.finalize();
        close();
    }

    private VirtualUser _user;
    private ArchivedVU _archive;
    private ArchivedVURepeat _repeat_archive;
    /**
     * Maps a channel handler to its open TxnLogFile; an entry lives from the first traffic until
     * the response completes or the transaction fails.
     */
    private HashMap _connection_streams=new HashMap();
    private VUEventLogger _event_logger=null;

    /** Written to the transaction log after each completed request */
    private static final String CLOSE_TXN_TEXT="\r\n---------------------------------------------------------------------------\r\n";
}

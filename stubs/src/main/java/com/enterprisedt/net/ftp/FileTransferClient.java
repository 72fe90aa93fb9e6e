/*
 * Stand-in for edtFTPj's FileTransferClient (edtFTPj is not on Maven Central): an FTP client
 * that hands every call on to Apache commons-net's FTPClient, in passive mode. A request that the
 * server refuses throws an FTPException holding the server's reply.
 */
package com.enterprisedt.net.ftp;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPClientConfig;
import org.apache.commons.net.ftp.FTPReply;

public class FileTransferClient
{
    private final FTPClient ftp = new FTPClient();
    private final AdvancedFTPSettings advancedSettings = new AdvancedFTPSettings();
    private String remoteHost;
    private int remotePort = FTP.DEFAULT_PORT;
    private String userName;
    private String password;
    private int timeout;
    private FTPTransferType contentType = FTPTransferType.BINARY;
    private int networkBufferSize;
    /** The transfer stream that is open, if any. */
    private Object transfer;

    public FileTransferClient()
    {
    }

    public AdvancedFTPSettings getAdvancedFTPSettings()
    {
        return advancedSettings;
    }

    public void setContentType(FTPTransferType type)
        throws IOException, FTPException
    {
        contentType = type;
        if (ftp.isConnected()) {
            applyFileType();
        }
    }

    /**
     * Ignored: every transfer uses the content type set above.
     */
    public void setDetectContentType(boolean detect)
    {
    }

    public void setNetworkBufferSize(int size)
    {
        networkBufferSize = size;
    }

    public void setRemoteHost(String host)
        throws FTPException
    {
        checkNotConnected();
        remoteHost = host;
    }

    public void setRemotePort(int port)
        throws FTPException
    {
        checkNotConnected();
        remotePort = port;
    }

    public void setUserName(String userName)
        throws FTPException
    {
        checkNotConnected();
        this.userName = userName;
    }

    public void setPassword(String password)
        throws FTPException
    {
        checkNotConnected();
        this.password = password;
    }

    /**
     * In milliseconds; 0 means none.
     */
    public void setTimeout(int millis)
        throws FTPException
    {
        checkNotConnected();
        timeout = millis;
    }

    private void checkNotConnected()
        throws FTPException
    {
        if (ftp.isConnected()) {
            throw new FTPException("already connected to " + remoteHost);
        }
    }

    public void connect()
        throws FTPException, IOException
    {
        FTPClientConfig config = new FTPClientConfig();
        if (advancedSettings.parserLocales != null) {
            // Only the first locale whose language commons-net supports is used, and it sets the
            // one language for dates in listings; edtFTPj instead tries each of the parser locales
            // in turn when it parses listing dates.
            for (Locale locale : advancedSettings.parserLocales) {
                if (FTPClientConfig.getSupportedLanguageCodes().contains(locale.getLanguage())) {
                    config.setServerLanguageCode(locale.getLanguage());
                    break;
                }
            }
        }
        ftp.configure(config);

        if (timeout > 0) {
            ftp.setConnectTimeout(timeout);
            ftp.setDefaultTimeout(timeout);
            ftp.setDataTimeout(java.time.Duration.ofMillis(timeout));
        }
        if (networkBufferSize > 0) {
            ftp.setBufferSize(networkBufferSize);
        }

        ftp.connect(remoteHost, remotePort);
        if (!FTPReply.isPositiveCompletion(ftp.getReplyCode())) {
            String reply = ftp.getReplyString();
            ftp.disconnect();
            throw new FTPException(reply.trim());
        }

        if (!ftp.login(userName, (password == null) ? "" : password)) {
            String reply = ftp.getReplyString();
            ftp.disconnect();
            throw new FTPException(reply.trim());
        }

        ftp.enterLocalPassiveMode();
        applyFileType();
    }

    private void applyFileType()
        throws IOException, FTPException
    {
        int type = (contentType == FTPTransferType.ASCII) ? FTP.ASCII_FILE_TYPE : FTP.BINARY_FILE_TYPE;
        check(ftp.setFileType(type));
    }

    /**
     * Aborts the transfer that is open, if any. Failures are ignored.
     */
    public void cancelAllTransfers()
    {
        if (transfer != null && ftp.isConnected()) {
            transfer = null;
            try {
                ftp.abort();
            } catch (IOException e) {
                // Ignored: the connection is closed next.
            }
        }
    }

    /**
     * With immediate, the connection is closed without logging out.
     */
    public void disconnect(boolean immediate)
        throws FTPException, IOException
    {
        if (!ftp.isConnected()) {
            return;
        }
        try {
            if (!immediate) {
                ftp.logout();
            }
        } finally {
            ftp.disconnect();
        }
    }

    /**
     * Returns true when path is a file.
     */
    public boolean exists(String path)
        throws FTPException, IOException
    {
        if (ftp.getModificationTime(path) != null) {
            return true;
        }
        int code = ftp.getReplyCode();
        if (code != FTPReply.COMMAND_NOT_IMPLEMENTED && code != FTPReply.UNRECOGNIZED_COMMAND) {
            return false;
        }

        // No MDTM: look for the name in the listing of the parent directory.
        int slash = path.lastIndexOf('/');
        String parent = (slash < 0) ? "" : ((slash == 0) ? "/" : path.substring(0, slash));
        String name = path.substring(slash + 1);
        for (org.apache.commons.net.ftp.FTPFile file : ftp.listFiles(parent)) {
            if (file != null && file.isFile() && name.equals(file.getName())) {
                return true;
            }
        }
        return false;
    }

    public String getRemoteDirectory()
        throws IOException, FTPException
    {
        String dir = ftp.printWorkingDirectory();
        if (dir == null) {
            throw new FTPException(ftp.getReplyString().trim());
        }
        return dir;
    }

    public void changeDirectory(String dir)
        throws IOException, FTPException
    {
        check(ftp.changeWorkingDirectory(dir));
    }

    public Date getModifiedTime(String path)
        throws IOException, FTPException
    {
        Calendar time = ftp.mdtmCalendar(path);
        if (time == null) {
            throw new FTPException(ftp.getReplyString().trim());
        }
        return time.getTime();
    }

    public long getSize(String path)
        throws IOException, FTPException
    {
        String size = ftp.getSize(path);
        if (size == null) {
            throw new FTPException(ftp.getReplyString().trim());
        }
        try {
            return Long.parseLong(size.trim());
        } catch (NumberFormatException e) {
            throw new FTPException("bad size \"" + size + "\" for " + path);
        }
    }

    /**
     * Lists the current directory. Entries that the listing parser can't read are left out.
     */
    public FTPFile[] directoryList()
        throws FTPException, IOException, ParseException
    {
        ArrayList<FTPFile> list = new ArrayList<FTPFile>();
        for (org.apache.commons.net.ftp.FTPFile file : ftp.listFiles()) {
            if (file != null) {
                Calendar time = file.getTimestamp();
                list.add(new FTPFile(file.getName(), file.isDirectory(),
                                     (time == null) ? null : time.getTime(), file.getSize()));
            }
        }
        if (!FTPReply.isPositiveCompletion(ftp.getReplyCode())) {
            throw new FTPException(ftp.getReplyString().trim());
        }
        return list.toArray(new FTPFile[list.size()]);
    }

    public void createDirectory(String dir)
        throws FTPException, IOException
    {
        check(ftp.makeDirectory(dir));
    }

    public void deleteFile(String path)
        throws FTPException, IOException
    {
        check(ftp.deleteFile(path));
    }

    public void deleteDirectory(String dir)
        throws FTPException, IOException
    {
        check(ftp.removeDirectory(dir));
    }

    public void rename(String from, String to)
        throws FTPException, IOException
    {
        check(ftp.rename(from, to));
    }

    /**
     * Closing the stream ends the transfer.
     */
    public InputStream downloadStream(String path)
        throws FTPException, IOException
    {
        InputStream in = ftp.retrieveFileStream(path);
        if (in == null) {
            throw new FTPException(ftp.getReplyString().trim());
        }

        InputStream stream = new FilterInputStream(in) {
            private boolean closed;

            @Override
            public void close()
                throws IOException
            {
                if (closed) {
                    return;
                }
                closed = true;
                transfer = null;

                super.close();
                if (!ftp.completePendingCommand()) {
                    throw new IOException(ftp.getReplyString().trim());
                }
            }
        };
        transfer = stream;
        return stream;
    }

    /**
     * Closing the stream ends the transfer.
     */
    public FileTransferOutputStream uploadStream(String path)
        throws FTPException, IOException
    {
        OutputStream out = ftp.storeFileStream(path);
        if (out == null) {
            throw new FTPException(ftp.getReplyString().trim());
        }

        FileTransferOutputStream stream = new FileTransferOutputStream(out, ftp) {
            @Override
            public void close()
                throws IOException
            {
                transfer = null;
                super.close();
            }
        };
        transfer = stream;
        return stream;
    }

    private void check(boolean done)
        throws FTPException
    {
        if (!done) {
            throw new FTPException(ftp.getReplyString().trim());
        }
    }
}

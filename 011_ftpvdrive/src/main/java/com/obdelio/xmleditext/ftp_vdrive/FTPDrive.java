/*
 * Exposes an FTP server as a virtual drive. doConnect builds a FileTransferClient from the URI's
 * user info, or from an Authenticator prompt, and from an optional non-SOCKS proxy. The do*
 * operations then all run on that one shared client until doDisconnect or a connect failure clears
 * it. Folder tests and listings change into a path and change back, so they try to leave the
 * client's remote working directory where it was. Copies download each file fully into memory,
 * capped at copyFileMaxSize bytes, and then upload it. Library FTPException values are rewrapped
 * as IOException carrying the reason text.
 */
package com.obdelio.xmleditext.ftp_vdrive;

import com.enterprisedt.net.ftp.FTPException;
import com.enterprisedt.net.ftp.FTPFile;
import com.enterprisedt.net.ftp.FTPTransferType;
import com.enterprisedt.net.ftp.FileTransferClient;
import com.enterprisedt.net.ftp.FileTransferOutputStream;
import com.obdelio.netutil.ProxyUtil;
import com.obdelio.util.FileUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URIComponent;
import com.obdelio.xmleditapp.vdrive.Drive;
import com.obdelio.xmleditapp.vdrive.PathUtil;
import com.obdelio.xmleditapp.vdrive.Property;
import com.obdelio.xmleditapp.vdrive.PropertyList;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Locale;

public final class FTPDrive extends Drive
{
    /**
     * Upper bound in bytes for one file buffered by the copy path; it is fixed per drive when the
     * factory constructs it.
     */
    private final int copyFileMaxSize;

    /**
     * The connection used by every operation; created in doConnect and set to null by
     * forceDisconnect.
     */
    private FileTransferClient ftpClient;

    FTPDrive(int copyFileMaxSize) {
        this.copyFileMaxSize = copyFileMaxSize;
    }

    /**
     * Returns the decoded path of targetURI. Credentials from the URI's user info take priority;
     * if they give no user name, the default Authenticator is asked, and if there is still none
     * the method fails before any connection is attempted.
     */
    protected String doConnect(URI targetURI, int timeoutMillis) throws IOException {
        String protocol = targetURI.getScheme();
        String hostname = checkHost(targetURI);
        int port = targetURI.getPort();

        String username = null;
        String password = null;
        String userInfo = targetURI.getRawUserInfo();

        if (userInfo != null) {
            // The first colon splits name from password, so raw user info "u:a:b" gives user "u"
            // and password "a:b". Both halves are percent-decoded only after splitting, so an
            // encoded colon stays inside the name.
            int ncolon = userInfo.indexOf(':');
            if (ncolon < 0) { // LoginInfo without password.
                username = URIComponent.decode(userInfo);
                password = "";
            } else { // LoginInfo with password.
                username = URIComponent.decode(userInfo.substring(0, ncolon));
                password = URIComponent.decode(userInfo.substring(
                    ncolon + 1));
            }
        }

        if (username == null || username.length() == 0) {
            StringBuilder buf = new StringBuilder(protocol);
            buf.append("://");
            buf.append(hostname);
            if (port > 0) {
                buf.append(':');
                buf.append(port);
            }
            buf.append('/');

            PasswordAuthentication pa = Authenticator.requestPasswordAuthentication(
                hostname, null, port, protocol, buf.toString(), 
                protocol.toUpperCase() + " LOGIN");

            if (pa != null) {
                username = pa.getUserName();
                password = new String(pa.getPassword());
            }
        }

        if (username == null || username.length() == 0) {
            throw new IOException(Msg.msg("loginInfoRequired"));
        }

        String remoteHost = hostname;
        int remotePort = port;
        String remoteUsername = username;

        // With a non-SOCKS FTP proxy the client connects to the proxy and logs in as user@host, so
        // the proxy can reach the real server. A proxy port of 0 or less becomes -1, so no port is
        // set on the client. A SOCKS proxy leaves host, port and user unchanged.
        ProxyUtil.ProxyServer pxy = ProxyUtil.queryProxySelector("ftp", hostname, port);
        if (pxy != null && !pxy.isSocks) {
            remoteHost = pxy.host;
            remotePort = (pxy.port <= 0 ? -1 : pxy.port);
            remoteUsername = username + "@" + hostname;
        }

        String problem = null;

        // A new client is made on each connect; listing dates are parsed with the US locale first,
        // then the default locale.
        ftpClient = new FileTransferClient();
        ftpClient.getAdvancedFTPSettings().setParserLocales(new Locale[] {
            Locale.US, Locale.getDefault()
        });

        try {
            // Binary mode with content detection off, so copies and streams carry the bytes
            // unaltered.
            ftpClient.setContentType(FTPTransferType.BINARY);
            ftpClient.setDetectContentType(false);
            ftpClient.setNetworkBufferSize(64*1024);

            ftpClient.setRemoteHost(remoteHost);
            if (remotePort > 0) {
                ftpClient.setRemotePort(remotePort);
            }

            ftpClient.setUserName(remoteUsername);
            // An empty password, as from user info without a colon, is not passed to the client at
            // all.
            if (password != null && password.length() > 0) {
                ftpClient.setPassword(password);
            }

            if (timeoutMillis > 0) {
                ftpClient.setTimeout(timeoutMillis);
            }

            ftpClient.connect();
        } catch (IOException e) {
            problem = ThrowableUtil.reason(e);
        } catch (FTPException e) {
            problem = ThrowableUtil.reason(e);
        }

        // On any connect failure the client is torn down before the error is thrown, so ftpClient
        // is null afterwards.
        if (problem != null) {
            forceDisconnect();
            throw new IOException(problem);
        }

        // The root URI keeps the raw user info. Credentials taken from the URI therefore stay in
        // it, while credentials obtained through the Authenticator do not.
        String rootSpec = URIComponent.joinQuotedComponents(
            protocol, userInfo, null, hostname, port, "/", null, null);
        URI rootURI0 = null;
        try {
            rootURI0 = new URI(rootSpec);
        } catch (URISyntaxException e) {
            forceDisconnect();
            throw new IOException("cannot create URI from spec='"+
                rootSpec+"': "+ThrowableUtil.reason(e));
        }

        // rootURI is set only after both the login and the URI building have succeeded.
        rootURI.set(rootURI0);
        return targetURI.getPath();
    }

    protected void doDisconnect() throws IOException {
        String problem = forceDisconnect();
        if (problem != null) {
            throw new IOException(problem);
        }
    }

    /**
     * Returns the reason text of a failed disconnect, or null. ftpClient is cleared even when
     * disconnecting fails.
     */
    private String forceDisconnect() {
        ftpClient.cancelAllTransfers();

        String problem = null;

        try {
            ftpClient.disconnect(true);
        } catch (IOException e) {
            problem = ThrowableUtil.reason(e);
        } catch (FTPException e) {
            problem = ThrowableUtil.reason(e);
        }

        ftpClient = null;
        return problem;
    }

    /**
     * Returns no lists when the path is neither a folder nor an existing file. For a folder the
     * first entry describes the folder itself; with addChildPathInfo, one entry per child follows,
     * built from a single listing with . and .. skipped. For a file, each time or length property
     * costs its own server request.
     */
    protected PropertyList[] doGetProperties(String path, String[] propertyNames,
    boolean addChildPathInfo) throws IOException {
        String targetPath = toFTPPath(path);
        PropertyList[] plist = PropertyList.NO_PROPERTY_LISTS;

        try {
            if (isFolder(targetPath)) {
                PropertyList p = new PropertyList(path, 
                    getProps(targetPath, true, propertyNames));

                if (addChildPathInfo) {
                    ArrayList<PropertyList> all = new ArrayList<PropertyList>();
                    all.add(p);

                    FTPFile[] files = directoryList(targetPath);

                    if (files != null) {
                        for (FTPFile file : files) {
                            String name = fromFTPPath(file.getName());

                            if (".".equals(name) || "..".equals(name)) {
                                // Ignore.
                            } else {
                                p = new PropertyList(
                                    PathUtil.resolve(path, name), 
                                    getProps(file, propertyNames));
                                all.add(p);
                            }
                        }
                    }

                    plist = all.toArray(PropertyList.NO_PROPERTY_LISTS);
                } else {
                    plist = new PropertyList[] { p };
                }
            } else if (ftpClient.exists(targetPath)) {
                PropertyList p = new PropertyList(path, 
                    getProps(targetPath, false, propertyNames));
                plist = new PropertyList[] { p };
            }
        } catch (FTPException e) {
            throw new IOException(ThrowableUtil.reason(e));
        }

        return plist;
    }

    private static final String toFTPPath(String path) {
        return path;
    }

    private static final String fromFTPPath(String path) {
        return path;
    }

    /**
     * A path counts as a folder when the client can change into it; the previous working directory
     * is then restored. Any failure, including a missing path or refused access, gives false.
     */
    private boolean isFolder(String targetPath) {
        try {
            String currDir = ftpClient.getRemoteDirectory();
            ftpClient.changeDirectory(targetPath);
            ftpClient.changeDirectory(currDir);
            return true;
        } catch (IOException e) {
            // Ignore.
        } catch (FTPException e) {
            // Ignore.
        }

        return false;
    }

    /**
     * Builds one Property per requested name, in the same order. Unknown names get null values,
     * and so do LAST_MODIFIED and LENGTH for folders.
     */
    private Property[] getProps(String targetPath, boolean isFolder, 
    String[] propertyNames) throws IOException, FTPException {
        int n = propertyNames.length;
        Property[] props = new Property[n];

        for (int i = 0; i < n; ++i) {
            String pname = propertyNames[i];
            Object pvalue = null;

            if ("IS_DIRECTORY".equals(pname)) { 
                pvalue = (isFolder ? Boolean.TRUE : Boolean.FALSE);
            } else if ("LAST_MODIFIED".equals(pname)) { 
                if (!isFolder) {
                    pvalue = ftpClient.getModifiedTime(targetPath);
                }
            } else if ("LENGTH".equals(pname)) { 
                if (!isFolder) {
                    pvalue = ftpClient.getSize(targetPath);
                }
            }

            props[i] = new Property(pname, pvalue);
        }

        return props;
    }

    /**
     * Changes into the folder because the client lists its current directory. The finally block
     * restores the previous directory even when the listing cannot be parsed. The result may be
     * null.
     */
    private FTPFile[] directoryList(String targetPath) 
        throws IOException, FTPException {

        FTPFile[] files = null;

        String currDir = ftpClient.getRemoteDirectory();
        ftpClient.changeDirectory(targetPath);

        try {
            files = ftpClient.directoryList();
        } catch (ParseException e) {
            throw new IOException(ThrowableUtil.reason(e));
        } finally {
            ftpClient.changeDirectory(currDir);
        }

        return files;
    }

    /**
     * Same mapping as the path-based overload, but read from an already listed entry, so it makes
     * no further server requests.
     */
    private Property[] getProps(FTPFile file, String[] propertyNames) {
        int n = propertyNames.length;
        Property[] props = new Property[n];

        for (int i = 0; i < n; ++i) {
            String pname = propertyNames[i];
            Object pvalue = null;

            if ("IS_DIRECTORY".equals(pname)) { 
                pvalue = (file.isDir() ? Boolean.TRUE : Boolean.FALSE);
            } else if ("LAST_MODIFIED".equals(pname)) { 
                pvalue = file.lastModified();
            } else if ("LENGTH".equals(pname)) { 
                pvalue = file.size();
            }

            props[i] = new Property(pname, pvalue);
        }

        return props;
    }

    /**
     * Returns false only when a folder already exists at the path; a file at that path is left for
     * the server to refuse.
     */
    protected boolean doMkdir(String path) throws IOException {
        String targetPath = toFTPPath(path);

        if (isFolder(targetPath)) {
            return false; // Already exists.
        }

        try {
            ftpClient.createDirectory(targetPath);
        } catch (FTPException e) {
            throw new IOException(ThrowableUtil.reason(e));
        }

        return true;
    }

    /**
     * Folders are removed with all their contents. Returns false only when nothing exists at the
     * path.
     */
    protected boolean doDelete(String path) throws IOException {
        String targetPath = toFTPPath(path);

        try {
            if (isFolder(targetPath)) {
                deleteDirectory(targetPath);
            } else if (ftpClient.exists(targetPath)) {
                ftpClient.deleteFile(targetPath);
            } else {
                return false; // Doesn't (physically) exist.
            }
        } catch (FTPException e) {
            throw new IOException(ThrowableUtil.reason(e));
        }

        return true;
    }

    /**
     * Depth-first: every child is removed before the folder itself, so the folder is empty when
     * its own removal is sent.
     */
    private void deleteDirectory(String targetPath) 
        throws IOException, FTPException {

        FTPFile[] files = directoryList(targetPath);

        if (files != null) {
            for (FTPFile file : files) {
                String name = file.getName();
                if (".".equals(name) || "..".equals(name)) {
                    continue;
                }
                // A slash is added only when needed: "/a/" + "b" and "/a" + "b" both give "/a/b".
                String fpath = joinFTPPath(targetPath, name);
                if (file.isDir()) {
                    deleteDirectory(fpath);
                } else {
                    ftpClient.deleteFile(fpath);
                }
            }
        }

        ftpClient.deleteDirectory(targetPath);
    }

    /**
     * An existing target is deleted before copying starts, so a copy that then fails leaves the
     * old target gone.
     */
    protected void doCopy(String source, String target, boolean overwrite, 
    boolean recursive) throws IOException {
        String sourcePath = toFTPPath(source);
        String targetPath = toFTPPath(target);

        try {
            checkOverwrite(sourcePath, targetPath, overwrite);
            doCopy(sourcePath, targetPath, recursive);
        } catch (FTPException e) {
            throw new IOException(ThrowableUtil.reason(e));
        }
    }

    private void checkOverwrite(String sourcePath, String targetPath, 
    boolean overwrite) throws IOException, FTPException {
        // The source must exist.

        if (!isFolder(sourcePath) && !ftpClient.exists(sourcePath)) {
            throw new IOException(Msg.msg("doesNotExist",
                fromFTPPath(sourcePath)));
        }

        // An existing target is deleted only if overwrite is allowed.

        if (isFolder(targetPath)) {
            if (overwrite) {
                // A folder target is removed together with all its contents.
                deleteDirectory(targetPath);
            } else {
                throw new IOException(Msg.msg("willNotOverwrite",
                    fromFTPPath(targetPath)));
            }
        } else if (ftpClient.exists(targetPath)) {
            if (overwrite) {
                ftpClient.deleteFile(targetPath);
            } else {
                throw new IOException(Msg.msg("willNotOverwrite",
                    fromFTPPath(targetPath)));
            }
        }
    }

    /**
     * A source folder is created at the target even without recursive, which gives an empty
     * folder. Children are always copied with recursive true, so whole subtrees follow.
     */
    private void doCopy(String sourcePath, String targetPath, boolean recursive) 
        throws IOException, FTPException {
        boolean isFolder = isFolder(sourcePath);

        if (isFolder) {
            ftpClient.createDirectory(targetPath);
        } else {
            doCopy(sourcePath, targetPath);
        }

        if (isFolder && recursive) {
            FTPFile[] files = directoryList(sourcePath);

            if (files != null) {
                for (FTPFile file : files) {
                    String name = file.getName();

                    if (".".equals(name) || "..".equals(name)) {
                        // Ignore.
                    } else {
                        String sourceFPath = joinFTPPath(sourcePath, name);
                        String targetFPath = joinFTPPath(targetPath, name);
                        doCopy(sourceFPath, targetFPath, true);
                    }
                }
            }
        }
    }

    private static String joinFTPPath(String path, String name) {
        StringBuilder buf = new StringBuilder();
        buf.append(path);
        if (!path.endsWith("/")) {
            buf.append('/');
        }
        buf.append(name);
        return buf.toString();
    }

    /**
     * The download is fully read and closed before the upload opens, so only one transfer runs on
     * the client at a time. The whole file sits in memory in between.
     */
    private void doCopy(String sourcePath, String targetPath) 
        throws IOException, FTPException {
        InputStream in = ftpClient.downloadStream(sourcePath);
        byte[] data;
        try {
            data = loadBytes(in, sourcePath, copyFileMaxSize);
        } finally {
            in.close();
        }

        FileTransferOutputStream out = ftpClient.uploadStream(targetPath);
        FileUtil.copyBytes(new ByteArrayInputStream(data), out);
    }

    /**
     * Reads until end of stream and fails as soon as the running total exceeds maxSize. With
     * maxSize 1048576, a file of exactly 1048576 bytes is accepted, while one more byte fails on
     * the read that crosses the limit.
     */
    private static final byte[] loadBytes(InputStream in, String path, 
    int maxSize) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int size = 0;

        byte[] buf = new byte[64*1024];
        for (int n; (n = in.read(buf)) != -1;) {
            size += n;
            if (size > maxSize) {
                throw new IOException(
                    Msg.msg("tooLargeToBeCopied", path, maxSize));
            }
            out.write(buf, 0, n);
        }

        out.flush();
        return out.toByteArray();
    }

    /**
     * A move is a server-side rename after the same existence and overwrite checks as a copy, so
     * no file data passes through the client and no size limit applies.
     */
    protected void doMove(String source, String target, boolean overwrite) 
        throws IOException {
        String sourcePath = toFTPPath(source);
        String targetPath = toFTPPath(target);

        try {
            checkOverwrite(sourcePath, targetPath, overwrite);
            ftpClient.rename(sourcePath, targetPath);
        } catch (FTPException e) {
            throw new IOException(ThrowableUtil.reason(e));
        }
    }

    /**
     * Returns the library's download stream directly; unlike copies, it has no size limit.
     */
    protected InputStream doOpenInputStream(String path) 
        throws IOException {
        String targetPath = toFTPPath(path);

        try {
            return ftpClient.downloadStream(targetPath);
        } catch (FTPException e) {
            throw new IOException(ThrowableUtil.reason(e));
        }
    }

    /**
     * contentType is not used; uploads stay in the binary mode set at connect.
     */
    protected OutputStream doOpenOutputStream(String path, String contentType) 
        throws IOException {
        String targetPath = toFTPPath(path);
        try {
            return ftpClient.uploadStream(targetPath);
        } catch (FTPException e) {
            throw new IOException(ThrowableUtil.reason(e));
        }
    }
}

package quarivia;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.LinkedList;

public class webcamlister extends Thread {

    PhoneCore app = null;

    private int state = 0;
    public boolean running = false;

    public webcamlister(PhoneCore app) {
        this.app = app;
        state = 1;
    }

    // fills the buffer with the webcam names, one per line, and returns their length in bytes
    public native int getdevices(byte []buffer);

    @Override
    public void run() {
        try {
            try {
                try {
                    state = 2;
                    app.logMessage(5, "EVENT,webcam thread started");

                    if (app.initFailed) {
                        app.logMessage(5, "WARNING,skip webcam because init failed before");
                    } else {
                        if (app.webcamHandle == 0) {
                            app.webcamHandle = app.now();
                        }

                        // load the native library and enumerate the webcams
                        synchronized (app.lock) {
                            int result = 0;

                            if (loadWebcamLibrary()) {
                                state = 3;
                                app.webcamStatus = 2;
                                byte[] buffer = new byte[4500];

                                result = getdevices(buffer) ;
                                app.logMessage(5, "EVENT,webcam count found " + app.intToString(result));

                                if(result >= 0) {
                                    if(result == 0) {
                                        if (app.webcamNames == null) {
                                            app.webcamNames = new LinkedList();
                                        }
                                        app.webcamNames.clear();
                                        app.webcamNames.add("NoWebcamFound");
                                    }
                                    else {
                                        if (app.webcamNames == null) {
                                            app.webcamNames = new LinkedList();
                                        }
                                        app.webcamNames.clear();
                                        String webcamList = app.bytesToString(buffer, 0, result);
                                        String webcamName = "";

                                        for(int indexName = 0; indexName < webcamList.length(); indexName++) {
                                            if(webcamList.charAt(indexName) == '\r' || webcamList.charAt(indexName) == '\n') {
                                                if(webcamName.length() > 0) {
                                                    webcamName = webcamName.trim();
                                                    app.logMessage(5, "EVENT,webcam name " + webcamName);
                                                    app.webcamNames.add(webcamName);
                                                }
                                                webcamName = "";
                                            }
                                            else {
                                                webcamName += webcamList.charAt(indexName);
                                            }
                                        }
                                    }
                                }
                                state = 4;
                            } else {
                                state = -1;
                            }
                        }

                        if (app.webcamHandle != 0 && app.webcamHandle != 1) {
                            app.webcamHandle = 0;
                        }
                    }
                } catch (Throwable e) {
                    app.initFailed = true;
                    app.logThrowable(3, "webcam.runinner", e);
                }

                if (state != 4) {
                    // signal that something failed during initialization
                    app.initFailed = true;
                }

                app.logMessage(5, "EVENT,webcam thread init finished");

                // set the thread to the lowest possible priority after initizalisation is complete
                try {
                    setPriority(Thread.MIN_PRIORITY);
                } catch (Throwable e) {
                }

                app.logMessage(5, "EVENT,webcam thread autoterminated");
                shutdown();

                running = true;
                while (running == false) {
                    app.sleep(1000);
                }
            } catch (Throwable e) {
                app.initFailed = true;
                app.logThrowable(3, "webcam.run", e);
            }

            try {
                app.logMessage(5, "EVENT,webcam thread terminated");
                shutdown();
                running = true;
            } catch (Throwable e) {
            }
        } catch (Throwable e) {
            PhoneCore.fatal("FATALCATCH: h5vg3e4rcwrfq");
        }
    }

    public void shutdown() {
        try {
            app.logMessage(5, "EVENT,webcam destroy");
            state = 5;
            running = true;
        } catch (Throwable e) {
            app.logThrowable(5, "webcam.Destroy", e);
        }
    }

    boolean loadFromWeb(String libname) {
        int step = 0;
        String cacheDir = "";

        try {
            app.logMessage(5, "EVENT,webcam load from web starting...");
            step = 1;

            // name to download and name of the local library file
            String localFileName = libname;
            String serverFileName = libname + "." + app.getOsSuffix();
            localFileName += "." + app.getLibExtension();

            cacheDir = app.libFolder;

            // fix directory name
            if (cacheDir.length() < 1) {
                cacheDir = System.getProperty("java.io.tmpdir") + app.fileSeparator;
            }

            if (cacheDir.length() > 0 && cacheDir.charAt(cacheDir.length() - 1) != app.fileSeparator.charAt(0)) {
                cacheDir += app.fileSeparator;
            }

            // rotate between several cache file names
            app.libCopyIndex++;
            if (app.libCopyIndex > 8) {
                app.libCopyIndex = 1;
            }

            String cacheFileName = libname + app.intToString(app.libCopyIndex) + "." + app.getLibExtension();

            // if there is a recent file with the same name, use it without download
            app.logMessage(5, "EVENT,webcam load from web checking file cache1 " + cacheDir + cacheFileName);
            if(app.fileIsFresh(cacheDir + cacheFileName, 50000) && !app.isLocked(cacheDir + cacheFileName)) {
                try {
                    app.logMessage(5, "EVENT,webcam load from web load from file cache1 " + cacheDir + cacheFileName);
                    System.load(cacheDir + cacheFileName);
                    app.logMessage(5, "EVENT,webcam loaded1 from " + cacheDir + cacheFileName);
                    return(true);
                } catch(Throwable e) {
                    app.logError(3, "webcamloadlib0 from " + cacheDir + cacheFileName, e);
                }
            }

            app.logMessage(5, "EVENT,webcam load from web checking file cache2 " + cacheDir + localFileName);
            if(app.fileIsFresh(cacheDir + localFileName, 50000) && !app.isLocked(cacheDir + localFileName)) {
                // try to use a local library
                app.logMessage(5, "EVENT,webcam load from web copy file cache2 " + cacheDir + localFileName);
                if(app.copyFile(cacheDir + localFileName, cacheDir + cacheFileName)) {
                    try {
                        app.logMessage(5, "EVENT,webcam load from web load file cache2 " + cacheDir + localFileName);
                        System.load(cacheDir + cacheFileName);
                        app.logMessage(5, "EVENT,webcam loaded2 from " + cacheDir + cacheFileName);
                        return(true);
                    } catch(Throwable e) {
                        app.logError(3, "loadlib1 from " + cacheDir + cacheFileName, e);
                    }
                }

                try {
                    app.logMessage(5, "EVENT,webcam load from web load file cache3 " + cacheDir + localFileName);
                    System.load(cacheDir + localFileName);
                    app.logMessage(5, "EVENT,webcam loaded3 from " + cacheDir + localFileName);
                    return(true);
                } catch(Throwable e) {
                    app.logError(3, "loadlib2 from " + cacheDir + localFileName, e);
                }
            }

            step = 2;
            app.logMessage(5, "EVENT,webcam load from web 3");

            {

                // load from web
                step = 510;
                String downloadUrl = app.getDownloadUrl();
                app.logMessage(5, "EVENT,webcam load from web4  " + downloadUrl);

                if (downloadUrl.length() < 1 ||downloadUrl.indexOf("file") == 0 ) {
                        downloadUrl = app.serverUrl + "/";
                }

                if (downloadUrl.length() > 0 && downloadUrl.charAt(downloadUrl.length() - 1) != '/') {
                    downloadUrl += "/";
                }

                String urlstring = downloadUrl + serverFileName;
                step = 511;
                URLConnection con = (new URL(urlstring)).openConnection();
                step = 512;
                con.setConnectTimeout( 6000 );
                con.setReadTimeout( 14000 );

                step = 513;
                    app.logMessage(5, "EVENT,webcam load from web5");

                InputStream in = null;
                try {
                    step = 514;
                    in = con.getInputStream();
                } catch (Throwable e) {
                    app.logError(3, "loadlib from " + urlstring, e);
                }

                step = 515;
                if (in == null && urlstring.indexOf("download-host.example") < 1) {
                        app.logMessage(5, "EVENT,webcam load from web6");

                    // failed, try the base url
                    step = 516;
                    urlstring = app.serverUrl + "/" + serverFileName;
                    URL url = new URL(urlstring);
                    step = 517;
                    con = url.openConnection();
                    con.setConnectTimeout( 6000 );
                    con.setReadTimeout( 14000 );
                    step = 518;
                    in = con.getInputStream();
                }

                step = 519;
                if (in == null) {
                    app.logMessage(3, "WARNING,webcam cannot download " + urlstring);
                    return false;
                }
                app.logMessage(5, "EVENT,webcam download from " + urlstring);

                step = 520;
                DataInputStream binaryInput = new DataInputStream(new BufferedInputStream(in));

                        app.logMessage(5, "EVENT,webcam load from web6");
                step = 3;
                File targetFile = new File(cacheDir + localFileName);
                step = 4;
                OutputStream targetWriter = new FileOutputStream(targetFile);
                step = 5;

                byte[] buffer = new byte[1024];
                for (;;) {
                    int blockSize = binaryInput.read(buffer);
                    if (blockSize <= 0) {
                        break;
                    }
                    targetWriter.write(buffer, 0, blockSize);
                }

                // everything read, close the streams
                try{
                    step = 6;
                    binaryInput.close();
                    in.close();
                    step = 66;
                    targetWriter.close();
                }catch(Throwable e)
                {
                }

                step = 7;
                                       	app.logMessage(5, "EVENT,webcam load from web7 from " + cacheDir + localFileName + " to " + cacheDir + cacheFileName);
                if(app.copyFile(cacheDir + localFileName, cacheDir + cacheFileName)) {
                    try {
                        app.logMessage(5, "EVENT,webcam load from web8");
                        System.load(cacheDir + cacheFileName);
                        app.logMessage(5, "EVENT,webcam loaded5 from " + cacheDir + cacheFileName);
                        return(true);
                    } catch(Throwable e) {
                        app.logError(3, "loadlib5 from " + cacheDir + cacheFileName, e);
                    }
                }

                try {
                    app.logMessage(5, "EVENT,webcam load from web9");
                    System.load(cacheDir + localFileName);
                    app.logMessage(5, "EVENT,webcam loaded6 from " + cacheDir + localFileName);
                    return(true);
                } catch(Throwable e) {
                    app.logError(3, "webcamloadlib6 from " + cacheDir + localFileName, e);
                    app.logMessage(5, "EVENT,webcam load from web ready");
                    step = 77;
                    return false;
                }
            }
        } catch (Throwable e) {
            if (app.logLevel > 3) {
                app.logThrowable(3, "loadlib from " + cacheDir + " (" + app.intToString(step) + ")", e);
            }
            return false;
        }

    }

    boolean loadWebcamLibrary() {
        int step = 0;

        try {
            app.logMessage(5, "EVENT,webcam instance initx");
            step = 1;

            if (app.initFailed) {
                return false;
            }

            String libName = "webcamenum";

            step = 2;

            long startTime = app.now();

            if(app.webcamUrl.length() > 0) {
                app.logMessage(5, "EVENT,webcam load from web " + app.webcamUrl);
                if(!loadFromWeb(libName)) {
                    app.logMessage(5, "EVENT,webcam  load from web failed");
                    return(false);
                }
            }
            else {
                app.logMessage(5, "EVENT,webcam load from system " + libName);
                System.loadLibrary(libName);
                app.logMessage(5, "EVENT,webcam load from system finished");
            }

            if(app.now() - startTime > 10000) {
               step = 3456;
                app.logMessage(5, "WARNING,webcam download took too much time to complete " + app.formatDuration(app.now() - startTime));

                return(false);
            }

            step = 3;

            app.logMessage(5, "EVENT,webcam load ready");

            return (true);
        } catch (Throwable e) {
            if (app.logLevel > 3) {
                app.logThrowable(3, "webcam Load " + app.intToString(step), e);
            }

            return (false);
        }
    }

}

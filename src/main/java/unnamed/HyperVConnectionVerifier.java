package unnamed;

import com.cs.core.AppProperties;
import com.cs.core.probe.conf.ProbeConfig;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Properties;

import org.apache.click.Context;
import org.apache.commons.lang.StringEscapeUtils;

public class HyperVConnectionVerifier implements ConnectionVerifier {

    // Class members
    ProbeConfig probeConfig;
    String probeName    = "";
    String windowsProbeIp  = "";
    String hyperVIps    = "";
    String domainName   = "";
    String userName     = "";
    String password     = "";
    String sharePath    = "";
    String configFileName="ConfigurationData.xml";
    String initInfoPath = "";
    String perfTimeout  = "";
    String confTimeout  = "";
    String dataSetSize  = "";
    String touchInPath  = "";
    String touchOutPath = "";
    String statusMessage= "";
    String infoFileName = "HyperVInfo.xml";

    class StatusHolder
    {
        String  message;
    }

    @Override
    public boolean test(ProbeConfig probeConfig, StringBuilder exceptionDetails, Context context)
    {
        try {
            AppLogger.debug("HyperVConnectionVerifier::test() => Entered.");

            // Initialize the status variable
            int status = 0;

            // Assign the incoming parameter to the class member
            this.probeConfig = probeConfig;

            // Do the initialization steps
            status = doInit();

            if (0 != status)
            {
                AppLogger.log("CORLE_HYPERVCONNECTIONVERIFIER<COL><COL>TEST()_<EQ>>_CALL_TO_DOINIT()_FAILED._"
                        + "STATUS_<EQ>_%D", status);

                if (null != exceptionDetails)
                    exceptionDetails.append(statusMessage);

                return false;
            }

            // Do the verification step
            if (0 == setInitInfo())
            {
                AppLogger.debug("HyperVConnectionVerifier::test() => Verification successful.");
                return  true;
            }
            else
            {
                statusMessage = "Verification failed. " + statusMessage;
                AppLogger.log("CORLE_HYPERVCONNECTIONVERIFIER<COL><COL>TEST()_<EQ>>_%S", statusMessage);

                if (null != exceptionDetails)
                    exceptionDetails.append(statusMessage);

                return false;
            }
        }
        catch (Exception e)
        {
            AppLogger.log("CORLE_HYPERVCONNECTIONVERIFIER<COL><COL>TEST()_<EQ>>_FOUND_EXCEPTION._"
                    + "MSG_<EQ>_%S", e.getMessage());

            if (null != exceptionDetails)
                exceptionDetails.append(statusMessage);

            return  false;
        }
    }

    /*
        Initialize the various class members based on the ProbeConfig data structure.

        @param void

        @return This method returns 0 in case of success, otherwise, a non-zero value
     */
    private int doInit()
    {
        try
        {
            AppLogger.debug("HyperVConnectionVerifier::doInit() => Entered.");

            // Obtain the Properties from this probeConfig
            Properties prop = probeConfig.getProps();
            if (null == prop)
            {
                statusMessage = "ProbeConfig.Properties data structure is NULL.";
                AppLogger.log("CORLE_HYPERVCONNECTIONVERIFIER<COL><COL>DOINIT()_<EQ>>_%S",statusMessage);
                return 1;
            }

            // Fetch the probe name from the property
            probeName = prop.getProperty("HyperV ProbeName");
            AppLogger.debug("HyperVConnectionVerifier::doInit() => Probe Name: " + probeName);

            windowsProbeIp = prop.getProperty("WindowsProbeIP");
            AppLogger.debug("HyperVConnectionVerifier::doInit() => Windows Probe IP: " + windowsProbeIp);

            // Fetch HyperV IP property
            hyperVIps = prop.getProperty("HyperV IPs");
            AppLogger.debug("HyperVConnectionVerifier::doInit() => HyperV IP List: " + hyperVIps);

            // Fetch domainName and username
            String userInfo = prop.getProperty("Username", "");
            AppLogger.debug("HyperVConnectionVerifier::doInit() => Username: " + userInfo);

            // Do additional code to split username and domain name from userInfo
            String temp[]   = userInfo.split("\\\\");
            if (2 != temp.length)
            {
                statusMessage = "Invalid User Info passed: " + userInfo;
                AppLogger.log("CORLE_HYPERVCONNECTIONVERIFIER<COL><COL>DOINIT()_<EQ>>_%S", statusMessage);
                return 1;
            }

            domainName  = temp[0];
            userName    = temp[1];
            AppLogger.debug("HyperVConnectionVerifier::doInit() => Domain name: " + domainName);
            AppLogger.debug("HyperVConnectionVerifier::doInit() => User name:  " + userName);

            // Read from AppProps
            perfTimeout = AppProperties.get("HyperV.PerfTimeout", "60");
            AppLogger.debug("HyperVConnectionVerifier::doInit() => Perf Timeout: " + perfTimeout);

            confTimeout = AppProperties.get("HyperV.ConfTimeout", "600");
            AppLogger.debug("HyperVConnectionVerifier::doInit() => Conf Timeout: " + confTimeout);

            dataSetSize = AppProperties.get("HyperV.DataSetSize", "15");
            AppLogger.debug("HyperVConnectionVerifier::doInit() => Data Set Size: " + dataSetSize);

            // Fetch password
            try
            {
                password = prop.getProperty("Password");
            }
            catch (Exception e)
            {
                statusMessage = "Error in decrypting password: " + e.getMessage();
                AppLogger.log("CORLE_HYPERVCONNECTIONVERIFIER<COL><COL>DOINIT()_<EQ>>_%S", statusMessage);
                return 1;
            }

            sharePath = AppProperties.get("HyperV.SharePath", "");
            AppLogger.debug("HyperVConnectionVerifier::doInit() => Share Path : " + sharePath);

            // If any of the entries is blank, then return error
            if (    DateZoneUtils.isEmpty(probeName) ||
                    DateZoneUtils.isEmpty(domainName) ||
                    DateZoneUtils.isEmpty(userName) ||
                    DateZoneUtils.isEmpty(password) ||
                    DateZoneUtils.isEmpty(windowsProbeIp) ||
                    DateZoneUtils.isEmpty(hyperVIps) ||
                    DateZoneUtils.isEmpty(perfTimeout) ||
                    DateZoneUtils.isEmpty(confTimeout) ||
                    DateZoneUtils.isEmpty(dataSetSize) ||
                    DateZoneUtils.isEmpty(sharePath)
                    )
            {
                statusMessage = "Insufficient data.";
                AppLogger.log("CORLE_HYPERVCONNECTIONVERIFIER<COL><COL>DOINIT()_<EQ>>_%S", statusMessage);
                return 1;
            }

            // Extend the share path with the Windows Probe IP
            String shareBase = sharePath;
            sharePath = sharePath + File.separator + "WindowsProbe_" + windowsProbeIp;

            if (false == isWithin(shareBase, sharePath))
            {
                statusMessage = "Invalid Windows Probe IP: " + windowsProbeIp;
                AppLogger.log("CORLE_HYPERVCONNECTIONVERIFIER<COL><COL>DOINIT()_<EQ>>_%S", statusMessage);
                return 1;
            }

            // Check whether this path exists or not, if not, then create it
            if ((false == (new File(sharePath)).exists()) && (false == (new File(sharePath)).mkdirs()))
            {
                statusMessage = "Not able to create directory. Path: " + sharePath;
                AppLogger.log("CORLE_HYPERVCONNECTIONVERIFIER<COL><COL>DOINIT()_<EQ>>_%S", statusMessage);
                return 1;
            }

            AppLogger.debug("HyperVConnectionVerifier::doInit() => Share Path: " + sharePath);

            // Now concatenate the init path specific information
            initInfoPath = sharePath + File.separator + "InitInfo";

            // Check whether this path exists or not, if not, then create it
            if (false == (new File(initInfoPath)).exists() && false == (new File(initInfoPath).mkdirs()))
            {
                statusMessage = "Not able to create directory. Path: " + initInfoPath;
                AppLogger.log("CORLE_HYPERVCONNECTIONVERIFIER<COL><COL>DOINIT()_<EQ>>_%S", statusMessage);
                return 1;
            }

            AppLogger.debug("HyperVConnectionVerifier::doInit() => InitInfo Path: " + initInfoPath);

            // Concatenate the touch file path specific path
            touchInPath     = sharePath + File.separator + "TouchFiles" + File.separator + "In";
            AppLogger.debug("HyperVConnectionVerifier::doInit() => In Touch file path: " + touchInPath);

            // Concatenate the touch file path specific path
            touchOutPath    = sharePath + File.separator + "TouchFiles" + File.separator + "Out";
            AppLogger.debug("HyperVConnectionVerifier::doInit() => Out Touch file path: " + touchOutPath);

            // The probe name is used in file and folder names below these paths
            if (false == isWithin(initInfoPath, initInfoPath + File.separator + probeName) ||
                    false == isWithin(touchInPath, touchInPath + File.separator + "VERIFY_PROBE_" + probeName) ||
                    false == isWithin(touchOutPath, touchOutPath + File.separator + "VERIFY_PROBE_DONE_" + probeName) ||
                    false == isWithin(touchOutPath, touchOutPath + File.separator + "VERIFY_PROBE_FAILED_" + probeName))
            {
                statusMessage = "Invalid Probe Name: " + probeName;
                AppLogger.log("CORLE_HYPERVCONNECTIONVERIFIER<COL><COL>DOINIT()_<EQ>>_%S", statusMessage);
                return 1;
            }

            return 0;
        }
        catch (Exception e)
        {
            AppLogger.log("CORLE_HYPERVCONNECTIONVERIFIER<COL><COL>DOINIT()_<EQ>>_FOUND_EXCEPTION._"
                    + "MSG_<EQ>_%S", e.getMessage());
            return 2;
        }
    }

    /*
        Checks whether the given path lies below the given base folder.
     */
    private static boolean isWithin(String basePath, String path) throws IOException
    {
        String base   = new File(basePath).getCanonicalPath();
        String target = new File(path).getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return target.startsWith(prefix);
    }

    /*
        This method writes the init information file and the touch file for the
        Windows Probe server and checks the verification result. On failure, the
        created files are cleaned up.

        @param void

        @return This method returns 0 in case of success, otherwise, a non-zero value
    */
    public int setInitInfo()
    {
        try
        {
            AppLogger.debug("HyperVConnectionVerifier::setInitInfo() => Entered.");
            int status = 0;

            // Generate the HyperV init info file
            status = generateHyperVInitInfoFile();

            if (0 != status)
            {
                AppLogger.log("CORLE_HYPERVCONNECTIONVERIFIER<COL><COL>SETINITINFO()_<EQ>>_CALL_TO_"
                        + "GENERATEHYPERVINITINFOFILE()_FAILED._STATUS_<EQ>_%D", status);

                return 1;
            }


            // Create the touch file so that the Windows Probe server knows that data is ready
            status = generateTouchFile();

            if (0 != status)
            {
                AppLogger.log("CORLE_HYPERVCONNECTIONVERIFIER<COL><COL>SETINITINFO()_<EQ>>_CALL_TO_"
                        + "GENERATETOUCHFILE()_FAILED._STATUS_<EQ>_%D", status);

                return 1;
            }

            // Now check the result of data setting i.e. success or failure
            StatusHolder holder = new StatusHolder();
            status = checkVerifyStatus(holder);

            if (0 == status)
            {
                return 0;
            }
            else
            {
                AppLogger.log("CORLE_HYPERVCONNECTIONVERIFIER<COL><COL>SETINITINFO()_<EQ>>_"
                        + "CALL_TO_CHECKVERIFYSTATUS()_FAILED._STATUS_<EQ>_%D._MSG_<EQ>_%S", status, holder.message);
                statusMessage = holder.message;
            }

            // Now clean up the init info folder
            status = deleteInitFolder();
            if (0 != status)
            {
                AppLogger.log("CORLE_HYPERVCONNECTIONVERIFIER<COL><COL>SETINITINFO()_<EQ>>_CALL_TO_"
                        + "DELETEINITFOLDER()_FAILED._STATUS_<EQ>_%D", status);
            }

            // Delete the In Touch files
            status = deleteTouchFiles(touchInPath);
            if (0 != status)
            {
                AppLogger.log("CORLE_HYPERVCONNECTIONVERIFIER<COL><COL>SETINITINFO()_<EQ>>_CALL_TO_"
                        + "DELETETOUCHFILES()_[FOR_IN]_FAILED._STATUS_<EQ>_%D", status);
            }

            // Delete the Out Touch files
            status = deleteTouchFiles(touchOutPath);
            if (0 != status)
            {
                AppLogger.log("CORLE_HYPERVCONNECTIONVERIFIER<COL><COL>SETINITINFO()_<EQ>>_CALL_TO_"
                        + "DELETETOUCHFILES()_[FOR_OUT]FAILED._STATUS_<EQ>_%D", status);
            }

            return 1;
        }
        catch (Exception e)
        {
            AppLogger.log("CORLE_HYPERVCONNECTIONVERIFIER<COL><COL>SETINITINFO()_<EQ>>_FOUND_EXCEPTION._"
                    + "MSG_<EQ>_%S", e.getMessage());
            return 2;
        }
    }

    /*
        This method waits for the verification result written by the Windows Probe server

        @param holder   :   receives the failure message, if any

        @return This method returns 0 if the verification is successful, 1 in case
                of no response or some other error, 2 in case the verification
                failed or an exception occurred
    */
    private int checkVerifyStatus(StatusHolder holder)
    {
        try
        {
            AppLogger.debug("HyperVConnectionVerifier::checkVerifyStatus() => Entered.");
            holder.message = "";

            int noOfRetries = 60;

            // Check whether this path exists or not, if not, then create it
            if (false == (new File(touchOutPath)).exists() && false == (new File(touchOutPath)).mkdirs())
            {
                AppLogger.log("CORLE_HYPERVCONNECTIONVERIFIER<COL><COL>CHECKVERIFYSTATUS()_<EQ>>_"
                        + "NOT_ABLE_TO_CREATE_FOLDER._PATH_<EQ>_%S", touchOutPath);

                return 1;
            }

            // Concatenate the touch file full paths
            String touchFileLocSuccess  = touchOutPath  + File.separator + "VERIFY_PROBE_DONE_" + probeName;
            String touchFileLocError    = touchOutPath  + File.separator + "VERIFY_PROBE_FAILED_" + probeName;

            boolean isSuccess   = false;
            boolean isFailure   = false;

            while (0 < noOfRetries)
            {
                // Check whether the verification succeeded
                isSuccess = (new File(touchFileLocSuccess)).exists();
                if (true == isSuccess)
                {
                    AppLogger.debug("HyperVConnectionVerifier::checkVerifyStatus() => Found Touch file. Path = " + touchFileLocSuccess);
                    if (false == (new File(touchFileLocSuccess)).delete())
                    {
                        AppLogger.log("CORLE_HYPERVCONNECTIONVERIFIER<COL><COL>CHECKVERIFYSTATUS()_<EQ>>_"
                                + "NOT_ABLE_TO_DELETE_TOUCH_FILE._PATH<COL>_%S_VERIFY_PROBE_DONE__%S",
                                touchOutPath + File.separator, probeName);

                        return 1;
                    }

                    AppLogger.debug("HyperVConnectionVerifier::checkVerifyStatus() => Deleted Touch file. Path = " + touchFileLocSuccess);
                    break;
                }

                // If not, check whether error occurred
                isFailure   = (new File(touchFileLocError)).exists();
                if (true == isFailure)
                {
                    AppLogger.debug("HyperVConnectionVerifier::checkVerifyStatus() => Found Touch file. Path = " + touchFileLocError);
                    try (BufferedReader br = new BufferedReader(new FileReader(new File(touchFileLocError))))
                    {
                        String line = "";
                        while (null != (line = br.readLine()))
                        {
                            holder.message += line;
                        }
                    }

                    if (false == (new File(touchFileLocError)).delete())
                    {
                        AppLogger.log("CORLE_HYPERVCONNECTIONVERIFIER<COL><COL>CHECKVERIFYSTATUS()_<EQ>>_"
                                        + "NOT_ABLE_TO_DELETE_TOUCH_FILE._PATH<COL>_%S_VERIFY_PROBE_FAILED__%S",
                                        touchOutPath + File.separator, probeName);

                        return 1;
                    }

                    AppLogger.debug("HyperVConnectionVerifier::checkVerifyStatus() => Deleted Touch file. Path = " + touchFileLocError);
                    break;
                }

                // Otherwise, just wait for 2 seconds
                AppLogger.debug("HyperVConnectionVerifier::checkVerifyStatus() => Waiting for Verification output.");
                Thread.sleep(2000);
                noOfRetries--;
            }

            if (true == isSuccess)
            {
                // Successfully completed verification
                return 0;
            }
            else if (true == isFailure)
            {
                // The verification failed
                return 2;
            }
            else
            {
                // The server did not respond
                holder.message = "No response from Windows Probe server.";
                return 1;
            }
        }
        catch (Exception e)
        {
            AppLogger.log("CORLE_HYPERVCONNECTIONVERIFIER<COL><COL>CHECKVERIFYSTATUS()_<EQ>>_"
                    + "FOUND_EXCEPTION._MSG_<EQ>_%S", e.getMessage());
            return 2;
        }
    }

    /*
        This method creates the probeName specific touch file so that the Windows
        Probe server comes to know that data is ready on the share

        @param void

        @return This method returns 0 in case of success, otherwise, a non-zero value
    */
    private int generateTouchFile()
    {
        try
        {
            AppLogger.debug("HyperVConnectionVerifier::generateTouchFile() => Entered.");

            // Check whether this path exists or not, if not, then create it
            if (false == (new File(touchInPath)).exists() && false == (new File(touchInPath)).mkdirs())
            {
                AppLogger.log("CORLE_HYPERVCONNECTIONVERIFIER<COL><COL>GENERATETOUCHFILE()_<EQ>>_"
                        + "NOT_ABLE_TO_CREATE_FOLDER._PATH_<EQ>_%S", touchInPath);

                return 1;
            }

            // Concatenate the touch file full path
            String touchFileLoc = touchInPath + File.separator + "VERIFY_PROBE_" + probeName;

            //Create the touch file
            if (false == (new File(touchFileLoc)).createNewFile())
            {
                AppLogger.log("CORLE_HYPERVCONNECTIONVERIFIER<COL><COL>GENERATETOUCHFILE()_<EQ>>_NOT_ABLE_"
                        + "TO_CREATE_TOUCH_FILE._NAME_<EQ>_%S", touchFileLoc);

                return 1;
            }

            AppLogger.debug("HyperVConnectionVerifier::generateTouchFile() => Created Touch file: %s", touchFileLoc);
            return 0;
        }
        catch (Exception e)
        {
            AppLogger.log("CORLE_HYPERVCONNECTIONVERIFIER<COL><COL>GENERATETOUCHFILE()_<EQ>>_"
                    + "FOUND_EXCEPTION._MSG_<EQ>_%S", e.getMessage());
            return 2;
        }
    }

    /*
        This method creates the data file to store the file information. This file
        is an XML file and will be read by the server probe.

        @param void

        @return 0 in case of success, otherwise, a non-zero value
    */
    private int generateHyperVInitInfoFile()
    {
        try
        {
            AppLogger.debug("HyperVConnectionVerifier::generateHyperVInitInfoFile() => Entered.");
            String folderLoc    = initInfoPath + File.separator + probeName;

            // Check whether the folder exist or not, if not, then make it
            if (false == (new File(folderLoc).exists()) && false == (new File(folderLoc)).mkdirs())
            {
                AppLogger.log("CORLE_HYPERVCONNECTIONVERIFIER<COL><COL>GENERATEHYPERVINITINFOFILE()_<EQ>>_"
                        + "FOLDER_CREATION_FAILED._%S", folderLoc);

                return 1;
            }

            // Generate the data file location
            String vmInfoFileLoc = folderLoc + File.separator + infoFileName;

            AppLogger.debug("HyperVConnectionVerifier::generateHyperVInitInfoFile() => Writing data in: "
                    + vmInfoFileLoc);

            Writer writer = new BufferedWriter(
                    new OutputStreamWriter(
                            new FileOutputStream(vmInfoFileLoc), "UTF-8"
                    )
            );

            // Create the entry relating to ProbeName
            writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
            writer.write("<HyperVProbeInitInfo>");
            writer.write("\t<ProbeName>"      + StringEscapeUtils.escapeXml(probeName)   + "</ProbeName>");
            writer.write("\t<DataSetSize>"   + StringEscapeUtils.escapeXml(dataSetSize) + "</DataSetSize>");
            writer.write(" \t<ConfigInterval>"+ StringEscapeUtils.escapeXml(confTimeout) + "</ConfigInterval>");
            writer.write("\t<PerfInterval>"  + StringEscapeUtils.escapeXml(perfTimeout) + "</PerfInterval>");
            writer.write("\t<DomainName>"    + StringEscapeUtils.escapeXml(domainName)  + "</DomainName>");
            writer.write("\t<UserName>"      + StringEscapeUtils.escapeXml(userName)    + "</UserName>");
            writer.write("\t<Password>"      + StringEscapeUtils.escapeXml(password)    + "</Password>");
            writer.write("\t<HyperVInfoSet>");

            // Create the HyperV IP set entry.
            String hyperVIpSet[] = hyperVIps.split(",");
            for (int idx = 0; idx < hyperVIpSet.length; idx++)
            {
                String hyperVIp = hyperVIpSet[idx].trim();
                writer.write("\t\t<HyperVName>"+ StringEscapeUtils.escapeXml(hyperVIp) + "</HyperVName>");
            }

            writer.write("\t</HyperVInfoSet>");
            writer.write("</HyperVProbeInitInfo>");

            // Close the writer
            writer.close();
            AppLogger.debug("HyperVConnectionVerifier::generateHyperVInitInfoFile() => Done with writing data into: "
                    + vmInfoFileLoc);

            return 0;
        }
        catch (Exception e)
        {
            AppLogger.log("CORLE_HYPERVCONNECTIONVERIFIER<COL><COL>GENERATEHYPERVINITINFOFILE()_<EQ>>_"
                    + "FOUND_EXCEPTION._MSG_<EQ>_%S", e.getMessage());
            return 2;
        }
    }

    /*
        This method deletes the probe's init info folder and the files in it

        @param void

        @return 0 in case of success, otherwise, a non-zero value
    */
    private int deleteInitFolder()
    {
        try
        {
            AppLogger.debug("HyperVConnectionVerifier::deleteInitFolder() => Entered.");

            // Concatenate the init info path to get the data file location
            String dataFolderLoc = initInfoPath + File.separator + probeName;

            // Create the File object to map the folder
            File dataFolder = new File(dataFolderLoc);
            if (false == dataFolder.exists())
            {
                AppLogger.log("CORLE_HYPERVCONNECTIONVERIFIER<COL><COL>DELETEINITFOLDER()_<EQ>>_"
                        + "FOLDER_DOESN'T_EXIST._NAME_<EQ>_%S", dataFolderLoc);
                return 0;
            }

            // Iterate on the files and delete them
            String listOfFiles[] = dataFolder.list();
            for (int idx = 0; idx < listOfFiles.length; idx++)
            {
                String fileLoc = dataFolderLoc + File.separator + listOfFiles[idx];
                if (false == (new File(fileLoc)).delete())
                {
                    AppLogger.log("CORLE_HYPERVCONNECTIONVERIFIER<COL><COL>DELETEINITFOLDER()_<EQ>>_"
                            + "NOT_ABLE_TO_DELETE_FILE._NAME_<EQ>_%S", fileLoc);
                    return 1;
                }

                AppLogger.debug("HyperVConnectionVerifier::deleteInitFolder() => Deleted file. Name = " + fileLoc);
            }

            // Now delete the folder
            if (false == (new File(dataFolderLoc)).delete())
            {
                AppLogger.log("CORLE_HYPERVCONNECTIONVERIFIER<COL><COL>DELETEINITFOLDER()_<EQ>>_"
                        + "NOT_ABLE_TO_DELETE_FOLDER._PATH<COL>_%S", dataFolderLoc);
                return 1;
            }

            AppLogger.debug("HyperVConnectionVerifier::deleteInitFolder() => Deleted folder. Path: %s", dataFolderLoc);
            return  0;
        }
        catch (Exception e)
        {
            AppLogger.log("CORLE_HYPERVCONNECTIONVERIFIER<COL><COL>DELETEINITFOLDER()_<EQ>>_"
                    + "FOUND_EXCEPTION._MSG_<EQ>_%S", e.getMessage());
            return 2;
        }
    }

    /*
        This method deletes the touch files relating to a probe

        @param dirPath  :   the directory from where the touch files need to be deleted

        @return 0 in case of success, otherwise, a non-zero value
    */
    private int deleteTouchFiles(String dirPath)
    {
        try
        {
            AppLogger.debug("HyperVConnectionVerifier::deleteTouchFiles() => Entered.");

            // Create the File object to map the folder
            File dataFolder = new File(dirPath);
            if (false == dataFolder.exists())
            {
                AppLogger.log("CORLE_HYPERVCONNECTIONVERIFIER<COL><COL>DELETETOUCHFILES()_<EQ>>_"
                        + "FOLDER_DOESN'T_EXIST._NAME_<EQ>_%S", dirPath);
                return 0;
            }

            // Create an inner class which will implement the filename filter interface
            class CustomFilter  implements FilenameFilter
            {
                @Override
                public boolean accept(File dir, String name) {
                    return (name.equals("VERIFY_PROBE_" + probeName) || name.equals("VERIFY_PROBE_DONE_" + probeName)
                            || name.equals("VERIFY_PROBE_FAILED_" + probeName));
                }
            }

            // List only this probe's touch files
            String listOfFiles[] = dataFolder.list(new CustomFilter());

            // Iterate on the files and delete them
            for (int idx = 0; idx < listOfFiles.length; idx++)
            {
                String fileLoc = dirPath + File.separator + listOfFiles[idx];
                if (false == (new File(fileLoc)).delete())
                {
                    AppLogger.log("CORLE_HYPERVCONNECTIONVERIFIER<COL><COL>DELETETOUCHFILES()_<EQ>>_"
                            + "NOT_ABLE_TO_DELETE_FILE._NAME_<EQ>_" + fileLoc);
                    return 1;
                }

                AppLogger.debug("HyperVConnectionVerifier::deleteTouchFiles() => Deleted file. Name = " + fileLoc);
            }

            return  0;
        }
        catch (Exception e)
        {
            AppLogger.log("CORLE_HYPERVCONNECTIONVERIFIER<COL><COL>DELETETOUCHFILES()_<EQ>>_"
                    + "FOUND_EXCEPTION._MSG_<EQ>_%S", e.getMessage());
            return 2;
        }
    }
}

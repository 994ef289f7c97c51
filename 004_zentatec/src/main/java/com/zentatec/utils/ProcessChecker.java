/*
 * Takes a snapshot of running processes by running ps with a pid column and a command column, no
 * header, and optional extra arguments, then groups the pids by command name. When nvsName is
 * given, it keeps only processes whose /proc/<pid>/root/TWISTER/name file matches it.
 * checkProcesses must run first. processExists, numInstancesOfProcess, pidsOfProcess and dump all
 * read the table from the latest run, and each run replaces it.
 */
package com.zentatec.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ProcessChecker {
    private static Logger logger=Logger.getLogger("com.zentatec.utils.ProcessChecker");

    private String[] psCmd;
    private String nvsName;
    /**
     * Maps each command name to a Vector of pid strings.
     */
    private Hashtable procs=new Hashtable();

    //-------------------------------------------------------------------------

    public ProcessChecker(String psExtra,String nvsName) {
        this.nvsName=nvsName;

        String[] extras=null;

        // psExtra is split on single spaces, e.g. "-u root" gives ps -o "%p %c" h -u root; two
        // adjacent spaces would yield an empty argument.
        if (psExtra==null || psExtra.length()==0)
            extras=new String[0];
        else
            extras=psExtra.split(" ");

        psCmd=new String[4+extras.length];
        psCmd[0]="ps";
        psCmd[1]="-o";
        psCmd[2]="%p %c";
        psCmd[3]="h";
        for (int i=0;i<extras.length;i++)
            psCmd[4+i]=extras[i];
    }

    //-------------------------------------------------------------------------

    public void checkProcesses() {
        // The table is replaced before ps runs, so a failed run leaves an empty snapshot rather
        // than stale data.
        procs=new Hashtable();
        try {
            Process proc=Runtime.getRuntime().exec(psCmd);
            BufferedReader procStdout=new BufferedReader(new InputStreamReader(proc.getInputStream()),8192);
            BufferedReader procStderr=new BufferedReader(new InputStreamReader(proc.getErrorStream()),8192);

            while (procStdout!=null) {
                String line=procStdout.readLine();
                if (line==null)
                    break;

                // StringTokenizer skips leading spaces, so "  123 sshd" gives 123 and sshd; lines
                // that do not split into exactly two tokens are dropped.
                StringTokenizer st=new StringTokenizer(line," ");
                if (st.countTokens()==2)
                    addProcessInfo(st.nextToken(),st.nextToken());
            }
            while (procStderr!=null) {
                String line=procStderr.readLine();
                if (line==null)
                    break;
                logger.info("ProcessChecker[stderr]: "+line);
            }
            procStdout.close();
            procStderr.close();
            proc.getOutputStream().close();

            int exitStatus=-1; try { exitStatus=proc.waitFor(); } catch (InterruptedException e) { logger.warning("ProcessChecker: Interrupted."); }
        } catch (Exception e) {
            // Any failure is logged, and the snapshot keeps whatever entries were added before it.
            logger.log(Level.SEVERE,"ProcessChecker",e);
        }
    }

    //-------------------------------------------------------------------------

    private void addProcessInfo(String pid,String command) {
        if (nvsName!=null) {
            // Processes without this file, or whose content differs from nvsName, are left out.
            File f=new File("/proc/"+pid+"/root/TWISTER/name");

            if (!f.exists())
                return;

            if (!nvsName.equals(FileUtils.readSingleLineFromFile(f,"")))
                return;
        }

        Vector pids=(Vector)procs.get(command);
        if (pids==null) {
            pids=new Vector();
            procs.put(command,pids);
        }
        pids.add(pid);
    }

    //-------------------------------------------------------------------------

    public boolean processExists(String command) {
        // Matches only the exact command text ps printed in the last checkProcesses run.
        return procs.get(command)!=null;
    }

    public int numInstancesOfProcess(String command) {
        Vector pids=(Vector)procs.get(command);
        if (pids==null)
            return 0;
        return pids.size();
    }

    public int[] pidsOfProcess(String command) {
        Vector pids=(Vector)procs.get(command);
        if (pids==null)
            return new int[0];
        int[] ipids=new int[pids.size()];
        for (int i=0;i<ipids.length;i++) {
            // A pid string that does not parse is reported as -1.
            try { ipids[i]=Integer.parseInt((String)pids.elementAt(i)); } catch (Exception e) { ipids[i]=-1; }
        }
        return ipids;
    }

    //-------------------------------------------------------------------------

    public void dump() {
        // Logs one line per command, followed by its pids.
        for (Enumeration e=procs.keys();e.hasMoreElements();) {
            String command=(String)e.nextElement();
            Vector pids=(Vector)procs.get(command);
            logger.info(command+" "+Convert.vectorToString(pids));
        }
    }
}

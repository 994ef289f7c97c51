/*
 * Queues a database-removal request by writing a command file into a new subdirectory of a fixed
 * queue directory, and returns that subdirectory's name as the task ID. requestDBRemoveTask makes
 * sure the queue directory exists, then a TaskBuilder creates a unique subdirectory, writes the
 * database name into a temporary command file and renames it to its final name. If a step fails
 * after the subdirectory exists, the subdirectory and its files are deleted and a
 * TaskRequestException is thrown. Because the content is written under a tmp_ name and renamed
 * last, the final file name appears only once its content is in place.
 */
package com.zentatec.nitixblue;

import com.zentatec.domino.DominoTeamNames;
import com.zentatec.utils.FileUtils;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

// Requests tasks by writing command files into a shared task queue directory.

public class TaskRequest
{
    public static class TaskRequestException extends Exception
    {
        public TaskRequestException(String message)
        {
            super(message);
        }
    }


    // Absolute path to the task queue directory
    public static final String TASK_QUEUE_DIR = "/home/" + DominoTeamNames.getBackupTeam() + "/notesdata/ndc_tasks";

    private static Logger logger = Logger.getLogger("com.zentatec.nitixblue.TaskRequest");

    // A TaskBuilder handles creating/writing/committing/cancelling a task
    protected class TaskBuilder
    {
        private String taskName;
        private String dbName;
        private String taskID;
        private String commandLocation;
        private String tmpCommandFile;
        private boolean taskDirCreated;
        private boolean tmpCommandCreated;

        /**
         * The constructor does no file work; initialize must succeed before commit.
         */
        TaskBuilder(String ptaskName, String pdbName)
        {
            taskName = ptaskName;
            dbName = pdbName;
            taskDirCreated = false;
            tmpCommandCreated = false;
        }


        void initialize() throws TaskRequestException
        {
            taskID = createTaskDirectory();
            // Set right after the directory exists, so cancel removes it if creating the file
            // fails.
            taskDirCreated = true;
            commandLocation = TASK_QUEUE_DIR + File.separator + taskID;
            // The temporary name is tmp_ followed by the task name, inside the task's own
            // directory.
            tmpCommandFile = commandLocation + "/tmp_" + taskName;
            File file = new File(tmpCommandFile);

            try
            {
                createTempCommandFile(file);
            }
            catch (TaskRequestException te)
            {
                cancel();
                throw te;
            }
        }

        protected void createTempCommandFile(File file) throws TaskRequestException
        {
            try
            {
                // createNewFile returns false when the file already exists.
                if (!file.createNewFile())
                {
                    String m = "TaskRequest: Could not create the task command file";
                    logger.severe(m);
                    throw new TaskRequestException(m);
                }
            }
            catch (TaskRequestException te)
            {
                // Rethrown as is, so the generic catch below does not replace it with another
                // exception.
                throw te;
            }
            catch (Exception e)
            {
                String m = "TaskRequest: Could caught exception creating command file";
                logger.log(Level.SEVERE, m, e);
                throw new TaskRequestException(m);
            }

            // Set before the write; if the write fails, the exception reaches initialize, which
            // cancels the whole directory.
            tmpCommandCreated = true;

            // write command
            if (!FileUtils.writeSingleLineToFile(file, dbName))
            {
                String m = "TaskRequest: Could caught exception creating command file";
                logger.severe(m);
                throw new TaskRequestException(m);
            }
        }


        void commit() throws TaskRequestException
        {
            String commandName = commandLocation + File.separator + taskName;
            // Commit needs a successful initialize; otherwise nothing is renamed.
            if (!tmpCommandCreated || !taskDirCreated)
            {
                String m = "Task not properly initialized";
                logger.severe(m);
                throw new TaskRequestException(m);
            }

            File file = new File(tmpCommandFile);
            boolean worked = true;
            try
            {
                // renameTo reports most failures by returning false; the catch covers failures
                // that throw instead.
                worked = file.renameTo(new File(commandName));
            }
            catch (Exception e)
            {
                logger.log(Level.SEVERE, "Received error renaming command file.", e);
                worked = false;
            }

            if (!worked)
            {
                String m = "Could not create command. Cancelling task";
                logger.severe(m);
                // A failed rename removes the task directory, so no partly created task is left in
                // the queue.
                cancel();
                throw new TaskRequestException(m);
            }
        }


        void cancel()
        {
            try
            {
                // Nothing to remove before the task directory exists.
                if (!taskDirCreated) return;

                File dir = new File(commandLocation);
                String flist[] = dir.list();
                // Deletes each entry directly inside the task directory, then the directory
                // itself.
                for (int x = 0; x < flist.length; x++)
                {
                    File entry = new File(commandLocation + File.separator + flist[x]);
                    entry.delete();
                }
                dir.delete();
            }
            catch (Exception e)
            {
                // Errors are only logged, so that calling cancel from an error path does not
                // replace the exception being reported.
                logger.log(Level.INFO, "Error while cancelling task.", e);
            }
        }

        String getTaskID()
        {
            return taskID;
        }
    }


    public TaskRequest() {}


    public String requestDBRemoveTask(String dbname) throws TaskRequestException
    {
        // Ensure Queue Directory exists, and create if needed
        if (!createDirectory(TASK_QUEUE_DIR))
        {
            String m = "TaskRequest: Could not create task directory";
            logger.info(m);
            throw new TaskRequestException(m);
        }

        TaskBuilder builder = new TaskBuilder("ndc_task_remove_database", dbname);
        builder.initialize();
        builder.commit();
        return builder.getTaskID();
    }


    protected boolean createDirectory(String fullPath)
    {
        File dir = new File(fullPath);

        if (dir.exists()) return true;
        return dir.mkdir();
    }


    // Creates a new task subdirectory and returns its name as the taskID
    protected String createTaskDirectory() throws TaskRequestException
    {
        long time = System.currentTimeMillis();
        // Example: at time 1700000000000 the first name tried is "1700000000000-0"; if mkdir
        // fails, "-1" through "-9" are tried, ten names in all.
        String subdir = Long.toString(time);
        for(int i=0; i<10; i++)
        {
            String id = subdir  + "-" + i;
            String toCreate = TASK_QUEUE_DIR + File.separator + id;
            if (new File(toCreate).mkdir()) return id;
        }

        // Reached when all ten mkdir attempts fail.
        logger.info("TaskRequest: could not create a new task subdirectory");
        throw new TaskRequestException("Could not create new task subdirectory");
    }
}

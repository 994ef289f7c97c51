/*
 * Wraps a native library loaded under the name "linux": each public instance method passes its
 * arguments unchanged to a private native method. Static helpers decode the returned ints in plain
 * Java. The W* methods split a wait status word that waitpid puts in status[0], and the S_IS* and
 * st_* methods read the mode and seven slots of an lstat buffer. The library loads during class
 * initialization, so even a static helper needs it.
 */
package com.zentatec.utils;

import java.util.logging.Logger;

public class LinuxNative
{
  private static Logger logger = Logger.getLogger("com.zentatec.utils.LinuxNative");

  //

  static
  {
    // Runs once, when the class is first initialized; if the library cannot be found, loadLibrary
    // throws UnsatisfiedLinkError and the class cannot be used afterwards.
    System.loadLibrary("linux");
  }

  //

  private native int Errno(Logger logger);

  public int errno(Logger logger)
  {
    return Errno(logger);
  }

  //

  private native long GetPID(Logger logger);

  public long getpid(Logger logger)
  {
    return GetPID(logger);
  }

  //

  private native int GetGID(Logger logger);

  public int getgid(Logger logger)
  {
    return GetGID(logger);
  }

  //

  private native void SetGID(int gid, Logger logger);

  public void setgid(int gid, Logger logger)
  {
    SetGID(gid, logger);
  }

  //

  private native int Chmod(Logger logger, String path, int mode);

  public int chmod(Logger logger, String path, int mode)
  {
    return Chmod(logger, path, mode);
  }

  //

  private native int Fork(Logger logger);

  public int fork(Logger logger)
  {
    return Fork(logger);
  }

  //

  /**
   * status[0] receives the child's status, which can be inspected with the utility functions
   *   defined in this class (ie. statusToString()).
   */
  private native int Waitpid(Logger logger, int cpid, int[] status, int options);

  public int waitpid(Logger logger, int cpid, int[] status, int options)
  {
    return Waitpid(logger, cpid, status, options);
  }

  //

  /** idtype: P_PID, P_PGID, P_ALL
    * if idtype is P_ALL then id will be ignored.
    * infop is an array for holding the result (see siginfo_t).
    * options is a bitset containing WNOHANG, WSTOPPED, WEXITED, WCONTINUED, WNOWAIT.
    */
  private native int Waitid(Logger logger, int idtype, int id, int[] infop, int options);

  public int waitid(Logger logger, int idtype, int id, int[] infop, int options)
  {
    return Waitid(logger, idtype, id, infop, options);
  }

  //

  public static final int WNOHANG     = 0x00000001;
  public static final int WUNTRACED   = 0x00000002;
  /**
   * WUNTRACED and WSTOPPED share bit 0x2, so either name sets the same option.
   */
  public static final int WSTOPPED    = 0x00000002;
  public static final int WEXITED     = 0x00000004;
  public static final int WCONTINUED  = 0x00000008;
  public static final int WNOWAIT     = 0x01000000;
  public static final int __WALL      = 0x40000000;
  public static final int __WCLONE    = 0x80000000;

  public static int WEXITSTATUS(int status)
  {
    // Bits 8 to 15 of the word: 0x0300 gives 3.
    return (status & 0xff00) >> 8;
  }

  public static int WTERMSIG(int status)
  {
    // Low seven bits only, leaving bit 0x80 to WCOREDUMP: 0x89 gives 9.
    return status & 0x7f;
  }

  public static int WSTOPSIG(int status)
  {
    // A stopped status keeps its signal in the same byte as an exit code, with 0x7f below it, so
    // 0x137f gives 0x13.
    return WEXITSTATUS(status);
  }

  public static boolean WIFEXITED(int status)
  {
    return WTERMSIG(status) == 0;
  }

  public static boolean WIFSIGNALED(int status)
  {
    // With t the low seven bits, (byte)(t + 1) >> 1 is positive only for t from 1 to 0x7e: t = 0
    // gives 0, t = 9 gives 5, and t = 0x7f wraps to -128 and gives -64, so exited and stopped
    // words are excluded.
    return ((byte) ((status & 0x7f) + 1)) >> 1 > 0;
  }

  public static boolean WIFSTOPPED(int status)
  {
    // The whole low byte must be 0x7f, so 0x137f counts as stopped.
    return (status & 0xff) == 0x7f;
  }

  public static boolean WIFCONTINUED(int status)
  {
    return (status == 0xffff);
  }

  public static boolean WCOREDUMP(int status)
  {
    return ((status & 0x80) != 0);
  }

  public static String statusToString(int[] status)
  {
    return statusToString(status[0]);
  }

  public static String statusToString(int status)
  {
    // Each predicate is tested on its own, so all five labels always appear; 0x0300 gives
    // WIFEXITED true with 3 and false for the other four.
    StringBuilder sb = new StringBuilder();

    if (WIFEXITED(status))
      sb.append("WIFEXITED:" + "true(signal:" + WEXITSTATUS(status) + ")" + " ");
    else
      sb.append("WIFEXITED:" + "false" + " ");

    if (WIFSIGNALED(status))
      sb.append("WIFSIGNALED:" + "true(signal:" + WTERMSIG(status) + ")" + " ");
    else
      sb.append("WIFSIGNALED:" + "false" + " ");

    if (WIFSTOPPED(status))
      sb.append("WIFSTOPPED:" + "true(signal:" + WSTOPSIG(status) + ")" + " ");
    else
      sb.append("WIFSTOPPED:" + "false" + " ");

    sb.append("WIFCONTINUED:" + WIFCONTINUED(status) + " ");
    sb.append("WCOREDUMP:" + WCOREDUMP(status) + " ");

    return sb.toString();
  }

  //

  private native int LStat(String path, int[] statbuf);

  public int lstat(String path, int[] statbuf)
  {
    // The st_* readers take indexes 0 to 6, so statbuf needs at least seven slots for all of them
    // to work.
    return LStat(path, statbuf);
  }

  public static final int S_IFMT  = 0170000; // These bits determine file type.
  // File types.
  public static final int S_IFDIR = 0040000; // Directory.
  public static final int S_IFCHR = 0020000; // Character device.
  public static final int S_IFBLK = 0060000; // Block device.
  public static final int S_IFREG = 0100000; // Regular file.
  public static final int S_IFIFO = 0010000; // FIFO.
  public static final int S_IFLNK = 0120000; // Symbolic link.
  public static final int S_IFSOCK= 0140000; // Socket.

  public static boolean S_ISDIR(int m)
  {
    // The mode also carries permission bits, hence the mask: 0100644 & 0170000 is 0100000, so
    // S_ISREG is true and S_ISDIR false for that mode.
    return ((m) & S_IFMT) == S_IFDIR;
  }
  public static boolean S_ISCHR(int m)
  {
    return ((m) & S_IFMT) == S_IFCHR;
  }
  public static boolean S_ISBLK(int m)
  {
    return ((m) & S_IFMT) == S_IFBLK;
  }
  public static boolean S_ISREG(int m)
  {
    return ((m) & S_IFMT) == S_IFREG;
  }
  public static boolean S_ISFIFO(int m)
  {
    return ((m) & S_IFMT) == S_IFIFO;
  }
  public static boolean S_ISLNK(int m)
  {
    // 0120000 and 0140000 both contain the 0100000 bit of S_IFREG, which is why every test
    // compares the whole masked field rather than testing one bit.
    return ((m) & S_IFMT) == S_IFLNK;
  }
  public static boolean S_ISSOCK(int m)
  {
    return ((m) & S_IFMT) == S_IFSOCK;
  }
  public static int st_mode(int[] statbuf)
  {
    return statbuf[0];
  }
  public static int st_uid(int[] statbuf)
  {
    return statbuf[1];
  }
  public static int st_gid(int[] statbuf)
  {
    return statbuf[2];
  }
  public static int st_size(int[] statbuf)
  {
    return statbuf[3];
  }
  public static int st_atime(int[] statbuf)
  {
    return statbuf[4];
  }
  public static int st_mtime(int[] statbuf)
  {
    return statbuf[5];
  }
  public static int st_ctime(int[] statbuf)
  {
    return statbuf[6];
  }

  //

  private native int Symlink(String file1, String file2);

  public int symlink(String file1, String file2)
  {
    return Symlink(file1, file2);
  }
}

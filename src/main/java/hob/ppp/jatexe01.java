/*
 * Starts an executable with a generated pipe name as its only argument and keeps a record of each
 * launch, keyed by the launch time in milliseconds. createprocess must run first. connectproc then
 * opens that pipe file for reading and writing, after which sendtoproc writes bytes and
 * disconnectproc closes it. Every lookup goes through findproc, which scans the shared list of
 * records linearly; the list stays null until the first launch. Failures come back as codes (1011
 * no record, 1012 pipe not opened) or false, except the IOException from starting the process.
 */
package hob.ppp;

import hob.tools.CHM;
import hob.tools.logging.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.RandomAccessFile;
import java.util.Date;
import java.util.Vector;

/**
jatexe01 is responsible for the execution of a program or a script.
It opens and writes a pipe.
The methods of this class must only be called by one thread!!!!!!!!
*/
public class jatexe01 {
   jahpppt1 dsg_jahpppt1;
   private Vector vr_procs;
public jatexe01(jahpppt1 dsl_jahpppt1)
{
   dsg_jahpppt1 = dsl_jahpppt1;
}
public long createprocess(String str_pathdir, String str_fname, String str_pipeprefix) throws java.io.IOException
{
   Log.ds_log.m_log(null, 500, "jatexe01, createprocess, sourcepath="+str_pathdir+", fname="+str_fname, new Integer(446000), null);
   // Makes sure exactly one separator sits between directory and file name, so "/opt/bin" becomes
   // "/opt/bin/" before the file name is appended.
   if (!str_pathdir.endsWith(File.separator))
      str_pathdir=str_pathdir+File.separator;
   // The current time in milliseconds serves both as the process id and as the pipe name suffix.
   // Two launches in the same millisecond share an id, and findproc returns only the earlier one.
   long il_procid=new Date().getTime();
   // For example, prefix "/tmp/p" and id 255 give the pipe name "/tmp/pff".
   String str_pipename=str_pipeprefix+Long.toHexString(il_procid);
   String [] strr_cmd=new String[2];
   strr_cmd[0]=str_pathdir+str_fname;
   strr_cmd[1]=str_pipename;

   Log.ds_log.m_log(null, 800, "Execute: "+strr_cmd[0]+" "+strr_cmd[1], new Integer(446001), null);
   // The returned Process is discarded, so the pipe name passed as the argument is the only link
   // kept to the child.
   Runtime.getRuntime().exec(strr_cmd);

   // The list is created lazily, which is why findproc must handle a null list before any launch.
   if (vr_procs == null)
      vr_procs = new Vector(1);
   c_procinst ds_procinst=new c_procinst(str_fname, il_procid, str_pipename);
   vr_procs.add(ds_procinst);
   return il_procid;
}

public int connectproc(long il_procid, int im_timeout)
{
   Log.ds_log.m_log(null, 500, "connectproc procid: "+il_procid, new Integer(446002), null);

   c_procinst ds_proc=findproc(il_procid);
   Log.ds_log.m_log(null, 500, "connectproc found process: "+ds_proc, new Integer(446003), null);
   if (ds_proc == null)
	   return 1011;
   else
   {
	   // openpipe returns true at once when the pipe is already open, so a repeated connect yields
	   // 0 again.
	   if (ds_proc.openpipe(im_timeout))
		   return 0;
	   else
		   return 1012;
   }
}
   
public void disconnectproc(long il_procid)
{
   Log.ds_log.m_log(null, 500, "disconnectproc procid: "+il_procid, new Integer(446004), null);
   c_procinst ds_proc=findproc(il_procid);
   if (ds_proc == null)
      return;
   ds_proc.closepipe();
}
   
public boolean sendtoproc(long il_procid, byte[] byr_tosend)
{
	Log.ds_log.m_trace(null, "Write to pipe:", byr_tosend);
	c_procinst ds_procinst=findproc(il_procid);
	if (ds_procinst == null)
		return false;
	// Writing requires an earlier successful connectproc; before that, raf_pipe may not have been
	// assigned.
	if (!ds_procinst.bo_pipeisopen)
	{
		Log.ds_log.m_log(null, 1000, "jatexe01, sendtoproc error: pipe is not open !", new Integer(446005), null);
		return false;
	}

	if (!ds_procinst.send(byr_tosend))
	{
		Log.ds_log.m_log(null, 1000, "jatexe01, sendtoproc error: failed to send data to process "+il_procid, new Integer(446006), null);
		return false;
	}
	return true;
}

/**
Can only be controlled (send) AFTER openpipe was called and returned true !!!!!!!!
*/

private class c_procinst
{
	String str_procname;
	long il_procid;
	String str_pipename;
	RandomAccessFile raf_pipe;
	boolean bo_pipeisopen=false;
	
	c_procinst(String str_pname, long il_pid, String str_pipename)
	{
		str_procname=str_pname;
		il_procid=il_pid;
      this.str_pipename = str_pipename;
	}
	
	boolean openpipe(int imp_timeout)
	{
		Log.ds_log.m_log(null, 800, "procinst, openpipe, name: "+str_pipename+",pipeisopen:"+bo_pipeisopen, new Integer(446010), null);

		boolean bo_success=false;
		if (bo_pipeisopen)
			return true;
		
		File fpipe = new File(str_pipename);
		// on non-Windows systems wait until the pipe file has been created by the process
		if (CHM.osType != 0)
		{
			// im_timeout counts elapsed milliseconds in steps of 100. With imp_timeout 350,
			// existence is checked at 100, 200, 300 and 400 before the method gives up and returns
			// false.
			int im_timeout=0;
			do
			{
				try
				{
					Thread.sleep(100);
				}
				catch (Exception e)
				{
					Log.ds_log.m_log(null, 800, e.getMessage(), new Integer(446011), e);
				}
				im_timeout+=100;

				if (!fpipe.exists())
				{
					Log.ds_log.m_log(null, 500, "fpipe does not exist: "+im_timeout, new Integer(446013), null);
					
					if (im_timeout < imp_timeout)
						continue;
				}
				else
				{
					Log.ds_log.m_log(null, 500, "fpipe exists: "+im_timeout, new Integer(446012), null);
					bo_success=true;
				}

				break;
			} while (true);
		
			if (!bo_success)
			{
				return false;
			}
		}
		// Retries the open every 100 ms while it throws FileNotFoundException, lowering the
		// remaining budget each time. Any other Throwable aborts at once.
		do
		{
			try
			{
				raf_pipe = new RandomAccessFile(fpipe, "rw");
				bo_success=true;
			}
			catch (FileNotFoundException fne)
			{
				Log.ds_log.m_log(null, 800, fne.getMessage()+" -> go on waiting...", "446014", null);
				try
				{
					Thread.sleep(100);
				}
				catch(Exception e)
				{
				}
				if (imp_timeout > 0)
					imp_timeout-=100;
			}
			catch (Throwable t)
			{
				Log.ds_log.m_log(null, 1000, t.getMessage(), new Integer(446015), t);
				return false;
			}
		}
		while (!bo_success && imp_timeout > 0);
		
		if (imp_timeout <= 0)
		{
			Log.ds_log.m_log(null, 1000, "Cannot connect to process within timeout of "+imp_timeout+"ms.", new Integer(446815), null);
			return false;
		}
		
		Log.ds_log.m_log(null, 800, "c_procinst called openpipe, raf_pipe: "+raf_pipe, new Integer(446016), null);
		// Only a successful open marks the pipe as open, and sendtoproc checks that flag before
		// writing.
		bo_pipeisopen=bo_success;
		return bo_success;
	}
	
	boolean send(byte[] byr_tosend)
	{
		Log.ds_log.m_trace(null, "procinst, try to send: ", byr_tosend);
		try
		{
			// Writes the whole array at the file's current position. A failure is logged and
			// reported as false instead of being thrown.
			raf_pipe.write(byr_tosend);
			return true;
		}
		catch (Exception e)
		{
			Log.ds_log.m_log(null, 1000, e.getMessage(), new Integer(446018), e);
		}
		return false;
	}
	
	void closepipe()
	{
		try
		{
			Log.ds_log.m_log(null, 500, "close pipe: "+raf_pipe, new Integer(446022), null);
			// The flag is cleared before close, so even if close throws, later sends are refused
			// and a later connectproc reopens the file.
			bo_pipeisopen=false;
			raf_pipe.close();
		}
		catch (Exception e)
		{
			Log.ds_log.m_log(null, 1000, e.getMessage(), new Integer(446021), e);
		}
	}
}

private c_procinst findproc(long il_procid)
{
	int im_nrofprocs;
	int i;
	c_procinst ds_procinst=null;
	boolean bo_found=false;

	if (vr_procs == null)
   {
   	Log.ds_log.m_log(null, 1000, "jatexe01, findproc error: no process exist!", new Integer(446023), null);
   	return null;
   }

	im_nrofprocs=vr_procs.size();
	// Scans in launch order, and the first record whose id matches wins.
	for (i=0; i < im_nrofprocs; i++)
	{
		ds_procinst=(c_procinst)vr_procs.elementAt(i);
		if (ds_procinst.il_procid == il_procid)
		{
			bo_found=true;
			break;
		}
	}
	// bo_found is needed because, without a match, ds_procinst still holds the last element
	// examined.
	if (!bo_found)
	{
		Log.ds_log.m_log(null, 1000, "jatexe01, findproc error: found no process with id "+il_procid, new Integer(446024), null);
		return null;
	}
	return ds_procinst;
}

}

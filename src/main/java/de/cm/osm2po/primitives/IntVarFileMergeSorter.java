/*
 * Sorts key/Var records by int key with bounded memory. add collects records in an IntVarBag, and
 * once bufferSize are held, flush sorts them and writes each as an int key followed by the Var's
 * own stream form to a new temporary file in workDir. iterator flushes the remainder and merges
 * all files through a priority queue holding one cursor per file. The temporary files stay on disk
 * until clear deletes them.
 */
package de.cm.osm2po.primitives;

import de.cm.osm2po.logging.Log;
import de.cm.osm2po.misc.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.PriorityQueue;

/**
 * Stupid Mergesort-like sorting Map-like using disk.
 * Keys/values are kept in a buffer. The buffer gets sorted and flushed
 * to a temporary file if the buffer is full.
 * Finally all temporary files are buffered and merged back to be an
 * iterator.
 */
public class IntVarFileMergeSorter implements Iterable<Var> {

  private IntVarBag buffer;
  private int bufferSize;
  private File workDir;
  /**
   * One sorted run per flush; each file holds at least one record, because flush skips an empty
   * buffer.
   */
  private List<File> tempFileList = new ArrayList<File>();
  private Log log = new Log();
  private Class<? extends Var> varClass;
  /**
   * Counts every add since the last clear; flushes do not lower it.
   */
  private int size;


  public IntVarFileMergeSorter(Class<? extends Var> varClass, int bufferSize, File workDir) {
    this.varClass = varClass;
    buffer = new IntVarBag(VarTypeDesk.typeIdOf(varClass));
    this.bufferSize = bufferSize;
    this.workDir = workDir;
    this.size = 0;
  }


  public void clear() {
    buffer.clear();
    for (File file : tempFileList) {
      file.delete();
    }
    tempFileList.clear();
    size = 0;
  }


  public int getSize() {
    return size;
  }


  public IntVarFileMergeSorter setLog(Log log) {
    this.log = log;
    return this;
  }


  public void add(final int key, final Var var) {
    // Flushing before the add keeps the buffer at most bufferSize records.
    if (buffer.getSize() >= bufferSize) {
      flush();
    }
    buffer.add(key, var);
    size++;
  }


  /**
   * Sorts current buffer and writes it to a temporary file.
   */
  public void flush() {
    if (buffer.getSize() > 0) {
      File file = Utils.createTmpFile(workDir);
      log.progress("Sorting and Flushing to " + file.getName());
      buffer.sort();
      OutStream outStream = new OutStreamDisk(file);
      for (IntVarBag.KeyValue kv : buffer) {
        outStream.writeInt(kv.getKey());
        kv.getValue().writeToStream(outStream);
      }
      outStream.close();
      buffer.clear();
      tempFileList.add(file);
    }
  }


  public Iterator<Var> iterator() {
    return new VarIterator(tempFileList);
  }


  private class VarIterator implements Iterator<Var> {

    /**
     * Ordered by each cursor's current key, so the head holds the smallest unread key across all
     * runs; equal keys from different runs come out in no fixed order.
     */
    PriorityQueue<IntVarCursor> pq;


    public VarIterator(final List<File> fileList) {

      // fileList is the same list as tempFileList, so this flush adds the last partial buffer as a
      // run before the files are opened.
      flush();

      pq = new PriorityQueue<IntVarCursor>();
      for (File file : fileList) {
        InStream inStream = new InStreamDisk(file);
        IntVarCursor ivc = new IntVarCursor(inStream);
        // Each cursor is primed with its run's first record, which exists because no run file is
        // empty.
        ivc.fetchNext();
        pq.add(ivc);
      }
    }


    public boolean hasNext() {
      return !pq.isEmpty();
    }


    public Var next() {
      IntVarCursor ivc = pq.remove();
      final Var var = ivc.var;
      if (!ivc.inStream.isEof()) {
        // A fresh cursor, and with it a fresh Var, is needed because fetchNext reads into the
        // cursor's own Var and would overwrite the one being returned.
        ivc = new IntVarCursor(ivc.inStream);
        ivc.fetchNext();
        pq.add(ivc);
      } else {
        // A run's stream is closed once its last record is taken; the file itself remains until
        // clear.
        ivc.inStream.close();
      }
      return var;
    }


    public void remove() {
    }
  }


  private class IntVarCursor implements Comparable<IntVarCursor> {

    private int key;
    private Var var;
    private InStream inStream;


    public IntVarCursor(final InStream inStream) {
      try {
        this.inStream = inStream;
        // varClass needs a no-argument constructor, and any failure to create an instance is
        // rethrown unchecked.
        this.var = varClass.newInstance();
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }


    public void fetchNext() {
      key = inStream.readInt();
      var.readFromStream(inStream);
    }


    @Override
    public int compareTo(final IntVarCursor that) {
      // Comparing instead of subtracting avoids overflow: Integer.MIN_VALUE - 1 would wrap to a
      // positive number and misorder the pair.
      if (this.key < that.key) {
        return -1;
      } else if (this.key > that.key) {
        return 1;
      } else {
        return 0;
      }
    }

  }
}

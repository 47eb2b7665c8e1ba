package app.remote;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;

// The mounted removable volumes (USB drives, cards), read from the kernel's mount table: every
// mount point under /storage/ except the emulated (internal) storage and its "self" link.
public abstract class UsbDeviceScanner {

  public static class Entry {
    public final String path;

    public Entry(String path) {
      this.path = path;
    }
  }

  public static List<Entry> listDevices() {
    List<Entry> list = new ArrayList<>();
    List<String> seen = new ArrayList<>();
    try (BufferedReader in = new BufferedReader(new FileReader("/proc/mounts"))) {
      String line;
      while ((line = in.readLine()) != null) {
        String[] f = line.split(" ");
        if (f.length < 2) continue;
        String mount = f[1].replace("\\040", " ");
        if (!mount.startsWith("/storage/") || mount.startsWith("/storage/emulated") || mount.startsWith("/storage/self")) continue;
        if (seen.contains(mount)) continue;
        seen.add(mount);
        list.add(new Entry(mount));
      }
    } catch (Exception e) {
    }
    return list;
  }
}

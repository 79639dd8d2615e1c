/*
 * Keeps app settings as one process-wide, string-keyed table stored in a file by Java
 * serialization. setPath must be called first. getInstance then lazily reads the file, falls back
 * to an empty table, and keeps the result until the path changes. Entries are changed with
 * putIfChanged and read with valueOr defaults, and they reach the file only through save,
 * writeToFile or a path switch.
 */
package com.elvator.common;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

public class Config extends Hashtable<String,Object> {
	/**
	 * Guards path switching in setPath.
	 */
	private static final Object lock = new Object();
	private static String path = null;
	private static Config instance = null;
	
	/**
	 * 做成单例模式
	 */
	private Config() {}; 
	
	/**
	 * 设置保存配置的文件路径
	 * @param path 文件保存的路径，需要提前保证具备读取的权限
	 */
	public static void setPath(String path) {
		synchronized (lock) {
			// Saving before path is replaced writes the current settings to the file they came
			// from. Dropping instance then makes the next getInstance load from the new path. The
			// same path again keeps the loaded instance.
			if(Config.path != null) {
				if(Config.path.equals(path)) {
					return;
				} else {
					if(instance != null) {
						instance.save();
					}
				}
			}
			Config.path = path;
			instance = null;
		}
	}
	
	/**
	 * 获得当前配置文件保存的路径
	 * @return
	 */
	public static String getPath() {
		return path;
	}
	
	/**
	 * 获得Config的单例，在调用此方法之前，请调用setPath()方法设置文件路径
	 * @return
	 */
	public static Config getInstance() {
		if(instance != null) {
			return instance;
		}
		// Any read failure, including a missing file on first run, makes loadFromFile return null,
		// and an empty table is used.
		Config config = loadFromFile();
		if(config == null) {
			instance = new Config();
		} else {
			instance = config;
			instance.mergeFrom(config);
		}
		return instance;
	}
	
	/**
	 * 从文件加载Config实例
	 * @return
	 */
	private static Config loadFromFile() {
		FileInputStream fis = null;
		ObjectInputStream ois = null;
		Config temp = null;
		
		try {
			fis = new FileInputStream(getPath());
			ois = new ObjectInputStream(fis) {
				private boolean useOwnClass = true;
				@Override
				protected ObjectStreamClass readClassDescriptor()
					throws IOException, ClassNotFoundException
				{
					ObjectStreamClass osc = super.readClassDescriptor();
					String name = osc.getName();
					
					// 第一个类描述符总是按Config解析，版本号不一致时使用本地的描述符
					Class<?> c = useOwnClass ? Config.class : Class.forName(name);
					useOwnClass = false;
					ObjectStreamClass localOsc = ObjectStreamClass.lookup(c);
					if (localOsc != null && localOsc.getSerialVersionUID() != osc.getSerialVersionUID()) {
						return localOsc;
					}
					
					return osc;
				}
			};
			temp = (Config)ois.readObject();
			
		} catch (Exception e) {
			e.printStackTrace();
			temp = null;
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (Exception e) {
				}
			}
			if (ois != null) {
				try {
					ois.close();
				} catch (Exception e) {
				}
			}
		}
		
		return temp;
	}
	
	/**
	 * 当原值不存在或者新值与原值不相等时，此时会设置新值
	 * @param key
	 * @param object 
	 * @return true:赋值成功；false:赋值失败
	 */
	public boolean putIfChanged(String key, Object object) {
		// Hashtable rejects null keys and values, so these are refused with false. Example: with
		// "volume" holding 3, putIfChanged("volume", 3) returns false and changes nothing, while 4
		// is stored and returns true. Neither call writes the file.
		if (key == null || object == null) {
			return false;
		}
		
		Object oldValue = null;
		try {
			oldValue = this.get(key);
		} catch(NullPointerException e) {
		}
		
		if (object.equals(oldValue)) {
			return false;
		}
		
		put(key, object);
		return true;
	}
	
	public boolean putIfChanged(String key, String value) {
		return putIfChanged(key, (Object)value);
	}
	
	public boolean putIfChanged(String key, Integer value) {
		return putIfChanged(key, (Object)value);
	}
	
	public boolean putIfChanged(String key, Boolean value) {
		return putIfChanged(key, (Object)value);
	}
	
	/**
	 * 保存到文件中
	 */
	public void save() {
		try {
			// Serializes the singleton returned by getInstance to the current path; any failure is
			// only printed.
			this.getInstance().writeToFile();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 根据key找到对应的值，如果值存在，则返回该值；否则返回defaultValue
	 * @param key
	 * @param defaultValue
	 * @return 成功：key对应的值；失败：传入的defaultValue值
	 */
	public Object valueOr(String key, Object defaultValue) {
		Object obj = null;
		try {
			// A null key makes Hashtable.get throw, which is caught so the default is returned.
			// Example: valueOr("size", 20) with no "size" entry gives 20.
			obj = this.get(key);
		} catch(NullPointerException e) {
		}
		
		if (obj == null) {
			obj = defaultValue;
		}
		return obj;
	}
	
	public String valueOr(String key, String defaultValue) {
		return (String) valueOr(key, (Object)defaultValue);
	}
	
	public Integer valueOr(String key, Integer defaultValue) {
		return (Integer) valueOr(key, (Object)defaultValue);
	}
	
	public boolean valueOr(String key, Boolean defaultValue) {
		return (Boolean) valueOr(key, (Object)defaultValue);
	}
	
	/**
	 * 从一个 {@link com.elvator.common.Config} 实例合并参数
	 * 第二个 {@link com.elvator.common.Config} 实例的参数会覆盖第一个
	 * @param config
	 */
	public boolean mergeFrom(Config config) {
		if(config == null) {
			return false;
		}
		Iterator<?> it = config.entrySet().iterator();
		Map.Entry<String, Object> entry;
		while(it.hasNext()) {
			entry = (Map.Entry<String, Object>) it.next();
			put(entry.getKey(), entry.getValue());
		}
		return true;
	}
	
	/**
	 * 写入到文件中
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	public void writeToFile() throws FileNotFoundException, IOException {
		// Opening the stream truncates the file; fos is closed in the finally block even when
		// serialization throws.
		FileOutputStream fos = new FileOutputStream(getPath());
		try {
			ObjectOutputStream oos = new ObjectOutputStream(fos);
			oos.writeObject(this);
			oos.close();
		} finally {
			fos.close();
		}
	}
	
}

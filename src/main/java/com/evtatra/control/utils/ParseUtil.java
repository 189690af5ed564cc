/*
 * Turns server JSON replies and bundled XML into model objects for the app. The host parsers copy
 * the reply's poll interval into AppConfig and take host display names from the hosts stored
 * locally through DBDao. The remote command parser matches beans against the current host kept in
 * AppConfig. The phone-list parsers share one field mapping and differ only in which phones they
 * keep and in what order. Most methods catch their own parse errors, print them and return
 * whatever they had built, which is null for most and a partial or empty list for some.
 */
package com.evtatra.control.utils;

import com.evtatra.control.R;
import com.evtatra.control.db.DBDao;
import com.evtatra.control.model.AdminPhone;
import com.evtatra.control.model.AppConfig;
import com.evtatra.control.model.Device;
import com.evtatra.control.model.Host;
import com.evtatra.control.model.NetworkFile;
import com.evtatra.control.model.OrdinaryPhone;
import com.evtatra.control.model.Phone;
import com.evtatra.control.model.Problem;
import com.evtatra.control.model.UpdateGame;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * 功能描述: 解析网络XML或JSON
 */

public class ParseUtil {

	/**
	 * Builds the list of hosts that are online now, keeping only entries whose control_type is 2
	 * and whose falg flag is true. It returns null when the controls array is empty or any read
	 * fails, and an empty list when entries exist but none match, so callers must handle both.
	 */
	public static List<Host> parseToLineHosts(String result) {
		List<Host> lineHosts = null;
		try {
			JSONObject jsonObject = new JSONObject(result);
			// The code value is read but not compared. A reply without it throws here, and the
			// method then returns null.
			jsonObject.getInt("code");
			int nextGetTime = jsonObject.getInt("next_get_time");
			// The server sends the interval in seconds, and multiplying by 1000 stores
			// milliseconds, so 30 becomes 30000. This runs before the controls are read, so the
			// interval still changes if the host list later fails to parse.
			AppConfig.instance().setPollTimeInterval(nextGetTime *1000);
			JSONArray onlineHostArray = jsonObject.getJSONArray("controls");
			int hostNum = onlineHostArray.length();
			if (hostNum > 0) {
				lineHosts = new ArrayList<>();
                // Locally stored hosts are loaded once, outside the loop, and are used only to
                // look up display names.
                List<Host> locAuthHosts = DBDao.instance().getDBUtils().findAll(Host.class);
				for (int i = 0; i < hostNum; i++) {
					JSONObject hostJson = onlineHostArray.getJSONObject(i);
					if (hostJson.getInt("control_type") == 2 && hostJson.getBoolean("falg")) {
						Host host = new Host();
						host.setHostId(hostJson.getInt("control_id"));
						// A host that is not stored locally gets the generic unknown-name string.
						host.setName(getNameByHostId(hostJson.getInt("control_id"), locAuthHosts));
						host.setAuth(true);
						host.setLineHost(true);
						lineHosts.add(host);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return lineHosts;
	}

	/**
	 * 解析当前主机下发的远程命令参数
	 */
	public static JSONArray parseToRemoteCmd(String result) {
		// Returns the command list of the first bean sent by the current host, meaning its from_id
		// equals the current host id and its from_type is 2. The cmd_param field holds that list
		// as a JSON string, which is parsed a second time here. The result is null when the phone
		// is not bound to a PC, when no bean matches, or when any read fails.
		try {
			JSONObject jsonObject = new JSONObject(result);
			jsonObject.getInt("code");
			JSONArray beanArray = jsonObject.getJSONArray("setBeans");
			int beanLen = beanArray.length();
			// The bind check is evaluated first, so an unbound phone never reaches getCurHost.
			if (beanLen > 0 && AppConfig.instance().isBindPC()) {
				for (int i = 0; i < beanLen; i++) {
					JSONObject beanJson = beanArray.getJSONObject(i);
					if (beanJson.getInt("from_id") == AppConfig.instance().getPhone().getCurHost().getHostId()
						&& beanJson.getInt("from_type") == 2) {
						String cmdParam = beanJson.getString("cmd_param");
						return new JSONArray(cmdParam);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Works like parseToLineHosts, but only for replies whose code is 1000. It keeps every
	 * control_type 2 entry and records the falg flag as the line state instead of filtering on it.
	 * Hosts from this path are marked as not on the local network, and any other code gives null.
	 */
	public static List<Host> parseToAuthHosts(String resultStr) {
		List<Host> authHosts = null;
		try {
			JSONObject jsonObject = new JSONObject(resultStr);
			if (jsonObject.getInt("code") == 1000) {
				int nextGetTime = jsonObject.getInt("next_get_time");
				AppConfig.instance().setPollTimeInterval(nextGetTime *1000);
				JSONArray authHostArray = jsonObject.getJSONArray("controls");
				int hostNum = authHostArray.length();
				if (hostNum > 0) {
					authHosts = new ArrayList<>();
                    List<Host> locAuthHosts = DBDao.instance().getDBUtils().findAll(Host.class);
					for (int i = 0; i < hostNum; i++) {
						JSONObject hostJson = authHostArray.getJSONObject(i);
						if (hostJson.getInt("control_type") == 2) {
							Host host = new Host();
							host.setHostId(hostJson.getInt("control_id"));
							host.setName(getNameByHostId(hostJson.getInt("control_id"), locAuthHosts));
							host.setAuth(true);
							host.setLocalNetwork(false);
							host.setLineHost(hostJson.getBoolean("falg"));
							authHosts.add(host);
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return authHosts;
	}

    /**
     * Returns the stored name of the first local host whose id matches. It returns the unknown
     * string when the list is null, empty or has no match, and it skips null entries.
     */
    private static String getNameByHostId(int hostId, List<Host> locAuthHosts) {
        String name;
        if (locAuthHosts == null || locAuthHosts.size() == 0) {
            name = ResUtil.getString(R.string.unkown);
        } else {
            name = ResUtil.getString(R.string.unkown);
            for (Host authHost : locAuthHosts) {
                if (authHost != null) {
                    if (hostId == authHost.getHostId()) {
                        name = authHost.getName();
                        break;
                    }
                }
            }
        }

        return name;
    }

	/**
	 * Only a code of 1000 yields a phone. Its id comes from uid, and its name comes from the
	 * device model rather than from the reply. Any other code, or a JSON error, gives null.
	 */
	public static Phone parseToPhone(String result) {
		Phone phone = null;
		try {
			JSONObject resultJSON = new JSONObject(result);
			if (resultJSON.getInt("code") == 1000) {
				phone = new Phone();
				phone.setPhoneId(resultJSON.getInt("uid"));
				phone.setName(EnvUtil.getPhoneInfo().mModelName);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return phone;
	}

	/**
	 * Reads one host from the result object of a local-network reply and marks it unauthorised,
	 * local and online. Unlike the other host parsers it never returns null; a failure leaves the
	 * list empty.
	 */
	public static List<Host> parseToLocHosts(String resultStr) {
		List<Host> locHosts = new ArrayList<>();
		try {
			JSONObject jsonResult = new JSONObject(resultStr).getJSONObject("result");
			Host host = new Host();
			host.setHostId(jsonResult.getInt("PCID"));
			host.setName(jsonResult.getString("PCName"));
			host.setAuth(false);
			host.setLocalNetwork(true);
			host.setLineHost(true);
			locHosts.add(host);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return locHosts;
	}

	public static List<UpdateGame> parseToUpdateGames(String gameStr) {
		return null;
	}


	/**
	 * Turns the disk array into folder entries served from port 999 on the default gateway.
	 * Entries whose name contains the disk_table string are added first, in array order, and all
	 * other disks are held in tempFiles and appended after them. A JSON error stops the loop, but
	 * the entries built so far are still returned.
	 */
	public static List<NetworkFile> parseToNetworkFiles(JSONArray diskJson) {
		List<NetworkFile> networkFiles = new ArrayList<>();
		List<NetworkFile> tempFiles = new ArrayList<>();
		try {
			for (int i = 0; i < diskJson.length(); i++) {
				JSONObject childJson = diskJson.getJSONObject(i);
				String rawSymbol = childJson.getString("http://192.168.155.1:999");
				// Drops the last character of the symbol, so a raw value such as C:\ becomes C:.
				String diskSymbol = rawSymbol.substring(0, rawSymbol.length() - 1);
				String diskName = childJson.getString("name");

				NetworkFile networkFile = new NetworkFile();
				networkFile.setType(FileUtil.TYPE_FOLDER);
				networkFile.setFileName(diskSymbol);
				// The nick name fills the disk format string with the disk name and the shortened
				// symbol.
				networkFile.setNickName(String.format(ResUtil.getString(R.string.disk), diskName, diskSymbol));
				networkFile.setFilePath("\u6211\u7684\u7535\u8111");
				networkFile.setUrl(String.format("http://%1$s:999", NetworkUtil.getDefaultGateway()));
				networkFile.setEncodeUrl(String.format("http://%1$s:999", NetworkUtil.getDefaultGateway()));
				// For the disk_table entry the symbol is a full path. Splitting on a single
				// backslash, C:\Users\x\Desktop gives [C:, Users, x, Desktop]. The file path
				// becomes root, C:, Users, x joined by separators, without the last part, and the
				// name becomes Desktop. The URL becomes gateway:999/Users/x/Desktop, leaving out
				// the drive part.
				if (diskName.contains(ResUtil.getString(R.string.disk_table))) {
					String[] paths = diskSymbol.split("\\\\");
					// With fewer than two parts the entry falls through to tempFiles as a plain
					// folder with no icon set.
					if (paths.length >= 2) {
						StringBuffer path = new StringBuffer();
						StringBuffer url = new StringBuffer();
						StringBuffer encodeUrl = new StringBuffer();
						path.append(networkFile.getFilePath() + File.separator + paths[0]);
						url.append(String.format("http://%1$s:999", NetworkUtil.getDefaultGateway()));
						encodeUrl.append(String.format("http://%1$s:999", NetworkUtil.getDefaultGateway()));
						for (int j = 1; j < paths.length; j++) {
							if (j != paths.length - 1) {
								path.append(File.separator + paths[j]);
							}
							url.append(File.separator + paths[j]);
							// Only the encoded URL has each segment percent-encoded; the display
							// path and the plain URL keep the raw names.
							encodeUrl.append(File.separator + StrUtil.encodeUrl(paths[j]));
						}
						networkFile.setType(FileUtil.TYPE_FOLDER);
						networkFile.setFileName(paths[paths.length - 1]);
						networkFile.setNickName(ResUtil.getString(R.string.disk_table));
						networkFile.setFilePath(path.toString());
						// Here the size field is given a drawable resource id, not a byte count.
						networkFile.setSize(R.drawable.disk_table);
						networkFile.setUrl(url.toString());
						networkFile.setEncodeUrl(encodeUrl.toString());
						networkFiles.add(networkFile);
						// continue skips the tempFiles add, so this entry is listed once and ahead
						// of the disks.
						continue;
					}
				} else {
					// The icon comes from the first letter test that matches the symbol, checked
					// in the order C, D, then E. Any other symbol reuses the E icon.
					if (networkFile.getFileName().contains("C")) {
						networkFile.setSize(R.drawable.demo_disk_c);
					} else if (networkFile.getFileName().contains("D")) {
						networkFile.setSize(R.drawable.demo_disk_d);
					} else if (networkFile.getFileName().contains("E")) {
						networkFile.setSize(R.drawable.demo_disk_e);
					} else {
						networkFile.setSize(R.drawable.demo_disk_e);
					}
				}
				tempFiles.add(networkFile);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		networkFiles.addAll(tempFiles);
		return networkFiles;
	}

    /**
     * @Title: parseToConnPhone
     * @Description: 解析已经连接手机信息
     */
    public static List<Phone> parseToConnPhone(JSONArray phoneArray) {
        // Maps every phone in the array. Entries with isAdmin 1 become AdminPhone, and all others
        // become OrdinaryPhone with a blacklist flag and speed limits. A null array gives null,
        // and a JSON error returns the phones read up to that point.
        List<Phone> phoneList = null;
        if (null != phoneArray) {
            try {
                phoneList = new ArrayList<Phone>();
                int len = phoneArray.length();
                for (int i = 0; i < len; i++) {
                    JSONObject phoneJson = phoneArray.getJSONObject(i);
                    Phone phone;
                    if (phoneJson.getInt("isAdmin") == 1) {
                        phone = new AdminPhone();
                    } else {
                        phone = new OrdinaryPhone();
                        ((OrdinaryPhone)phone).setBlack(phoneJson.getInt("isForbid") == 1);
                        ((OrdinaryPhone)phone).setUploadSpeed(phoneJson.getInt("MaxUpSpeed"));
                        ((OrdinaryPhone)phone).setDownloadSpeed(phoneJson.getInt("MaxDownSpeed"));
                    }
                    phone.setName(phoneJson.getString("devName"));
                    phone.setMac(phoneJson.getString("devMac"));
                    phoneList.add(phone);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return phoneList;
    }

    /**
     * @Title: parseToBlackPhone
     * @Description: 解析黑名单手机信息
     */
    public static List<Phone> parseToBlackPhone(JSONArray phoneArray) {
        // Keeps only ordinary phones whose isForbid is 1; admin phones are built but never added.
        // A phone is added before its name, MAC and brand are set, and those values still appear
        // because the list holds the same object.
        List<Phone> phoneList = null;
        if (null != phoneArray) {
            try {
                phoneList = new ArrayList<Phone>();
                int len = phoneArray.length();
                for (int i = 0; i < len; i++) {
                    JSONObject phoneJson = phoneArray.getJSONObject(i);
                    Phone phone;
                    if (phoneJson.getInt("isAdmin") == 1) {
                        phone = new AdminPhone();
                    } else {
                        phone = new OrdinaryPhone();
                        ((OrdinaryPhone)phone).setBlack(phoneJson.getInt("isForbid") == 1);
                        ((OrdinaryPhone)phone).setUploadSpeed(phoneJson.getInt("MaxUpSpeed"));
                        ((OrdinaryPhone)phone).setDownloadSpeed(phoneJson.getInt("MaxDownSpeed"));
                        if (((OrdinaryPhone)phone).isBlack()) {
                            phoneList.add(phone);
                        }
                    }
                    phone.setName(phoneJson.getString("devName"));
                    phone.setMac(phoneJson.getString("devMac"));
                    phone.setBrand(phoneJson.getString("devLogoName"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return phoneList;
    }

    /**
     * 功能描述: 解析非黑名单手机信息
     */
    public static List<Phone> parseToNOBlackPhone(JSONArray phoneArray) {
        // Returns every admin phone first, in array order, followed by the ordinary phones that
        // are not blacklisted. Ordinary phones are gathered in a separate list, so the final
        // addAll puts them after all admins however the array interleaves them. On a JSON error
        // only the admins read so far are returned.
        List<Phone> phoneList = null;
        if (null != phoneArray) {
            try {
                phoneList = new ArrayList<Phone>();
                List<Phone> ordinaryList = new ArrayList<>();
                int len = phoneArray.length();
                for (int i = 0; i < len; i++) {
                    JSONObject phoneJson = phoneArray.getJSONObject(i);
                    Phone phone;
                    if (phoneJson.getInt("isAdmin") == 1) {
                        phone = new AdminPhone();
                        phoneList.add(phone);
                    } else {
                        phone = new OrdinaryPhone();
                        ((OrdinaryPhone) phone).setBlack(phoneJson.getInt("isForbid") == 1);
                        ((OrdinaryPhone)phone).setUploadSpeed(phoneJson.getInt("MaxUpSpeed"));
                        ((OrdinaryPhone)phone).setDownloadSpeed(phoneJson.getInt("MaxDownSpeed"));
                    }
                    phone.setName(phoneJson.getString("devName"));
                    phone.setMac(phoneJson.getString("devMac"));
                    phone.setBrand(phoneJson.getString("devLogoName"));
                    // The exact class check separates ordinary phones from admins.
                    if (phone.getClass() == OrdinaryPhone.class) {
                        if (!((OrdinaryPhone) phone).isBlack()) {
                            ordinaryList.add(phone);
                        }
                    }
                }
                phoneList.addAll(ordinaryList);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return phoneList;
    }

    /**
     * Parses the XML stream with DOM and collects every Problem element. A configuration, parse or
     * I/O error is printed, and the method returns null.
     */
    public static List<Problem> parseProblems(InputStream input) {
        List<Problem> problems = null;
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        try {
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document doc = builder.parse(input);
            Element root = doc.getDocumentElement();
            problems = readProblem(root);
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return problems;
    }

    private static List<Problem> readProblem(Element root) {
        List<Problem> problems = new ArrayList<>();
        // getElementsByTagName searches all descendants in document order, so it includes Problem
        // elements nested at any depth.
        NodeList body = root.getElementsByTagName("Problem");
        int len = body.getLength();
        for (int i = 0; i < len; i++) {
            Element element = (Element) body.item(i);
            Problem problem = new Problem();
            problem.setTitle(element.getAttribute("title"));
            // The content is all text inside the element, including the text of any child
            // elements.
            problem.setContent(element.getTextContent());
            problems.add(problem);
        }
        return problems;
    }

    /**
     * Follows the same DOM flow as parseProblems, collecting Device elements instead.
     */
    public static List<Device> parseDevices(InputStream input) {
        List<Device> devices = null;
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        try {
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document doc = builder.parse(input);
            Element root = doc.getDocumentElement();
            devices = readDevices(root);
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return devices;
    }

    private static List<Device> readDevices(Element root) {
        List<Device> devices = new ArrayList<>();
        NodeList body = root.getElementsByTagName("Device");
        int len = body.getLength();
        for (int i = 0; i < len; i++) {
            Element element = (Element) body.item(i);
            Device device = new Device();
            // A missing or non-numeric type attribute makes parseInt throw NumberFormatException.
            // None of the catches in parseDevices handle it, so the exception leaves that method.
            device.setType(Integer.parseInt(element.getAttribute("type")));
            device.setCompany(element.getAttribute("company"));
            device.setDevice(element.getAttribute("device"));
            device.setMac(element.getAttribute("mac"));
            devices.add(device);
        }
        return devices;
    }
}

/*
 * Singleton over android.util.Log with three separate switches. The private* and printError
 * methods log only while the static isDebug is on, which setDebug(Context) sets from a secure
 * setting. logInfo, logDebug, logError, logInfoException and logViewTree need infoEnabled, and the
 * IfDebug methods need debugEnabled; setUser can turn both on. Every method catches an exception
 * thrown while logging and logs its message under the bare tagName instead.
 */
package com.rentanix.adlib.util;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class LogUtil {

	/**
	 * Created lazily by getInstance on first use.
	 */
	private static LogUtil instance = null;
	
	private String tagName = "ADLIB_SDK";
	
	/**
	 * Static, and only ever set to true, so once on it stays on for the life of the process.
	 */
	private static boolean isDebug = false;

    // 로그출력 여부를 판단합니다.
    public boolean infoEnabled = false;

    public boolean debugEnabled = false;

    /**
     * When true and a class is given, the tag names the class; otherwise a fixed suffix is
     * appended to tagName.
     */
    private boolean displayClassName = false;
	
	public static LogUtil getInstance() {
        if (instance == null) 
        	instance = new LogUtil();
        
        return instance;
	}
	
	public boolean getDebug() {
		return isDebug;
	}
	
	/**
	 * Reads an integer from Settings.Secure with default 0; a positive value turns isDebug on,
	 * while a missing setting or a failed lookup leaves it as it was.
	 */
	public void setDebug(Context ctx) {
		int mStatus = 0;
		try {
			mStatus = Settings.Secure.getInt(
				    ctx.getContentResolver(),
				    "anr_show_background",
				    0);
			
			if (mStatus > 0) {
				isDebug = true;
			}
		} catch( Exception e ) {}
	}
	
	/**
	 * With the default tagName the tag reads ADLIB_SDK<com.example.Foo>; a null class logs
	 * nothing, and the concatenation prints a null msg as "null".
	 */
	public void privateInfoLog(Class<?> c, String msg) {
		if (isDebug) {
        	if ( c == null)
        		return;
        	try {
                Log.i(tagName+"<" + c.getName() + ">",""+msg);
            } catch ( Exception e ) {
                Log.e(tagName,"error : "+e.getMessage());
            }
        }
	}
	
	/**
	 * Same gate and tag as privateInfoLog, at debug level.
	 */
	public void privateLog(Class<?> c, String msg) {
		if (isDebug) {
        	if ( c == null)
        		return;
        	try {
                Log.d(tagName+"<" + c.getName() + ">",""+msg);
            } catch ( Exception e ) {
                Log.e(tagName,"error : "+e.getMessage());
            }
        }
	}
	
	/**
	 * Same gate and tag as privateInfoLog, at error level.
	 */
	public void privateErrorLog(Class<?> c, String msg) {
		if (isDebug) {
        	if ( c == null)
        		return;
        	try {
                Log.e(tagName+"<" + c.getName() + ">",""+msg);
            } catch ( Exception e ) {
                Log.e(tagName,"error : "+e.getMessage());
            }
        }
	}
	
	/**
	 * A null e1 throws inside the try and is logged as an error under the bare tag.
	 */
	public void privateErrorLog(Class<?> c, Exception e1) {
		if (isDebug) {
        	if ( c == null)
        		return;
        	try {
                Log.e(tagName+"<" + c.getName() + ">","e:"+e1.toString()+", msg:"+e1.getMessage());
            } catch ( Exception e ) {
                Log.e(tagName,"error : "+e.getMessage());
            }
        }
	}
	
	/**
	 * Same output as privateErrorLog(Class, String).
	 */
	public void printError(Class<?> c, String msg) {
		if (isDebug) {
        	if ( c == null)
        		return;
        	try {
                Log.e(tagName+"<" + c.getName() + ">",""+msg);
            } catch ( Exception e ) {
                Log.e(tagName,"error : "+e.getMessage());
            }
        }
	}
	
	/**
	 * Same output as privateErrorLog(Class, Exception).
	 */
	public void printError(Class<?> c, Exception e1) {
		if (isDebug) {
        	if ( c == null)
        		return;
        	try {
                Log.e(tagName+"<" + c.getName() + ">","e:"+e1.toString()+", msg:"+e1.getMessage());
            } catch ( Exception e ) {
                Log.e(tagName,"error : "+e.getMessage());
            }
        }
	}

    /**
     * Hashes who with md5Hex and compares it to a fixed uppercase hex digest; a match turns on
     * both infoEnabled and debugEnabled.
     */
    public void setUser(String who) {
        try {
            // 등록된 키의 MD5 해시와 일치하면 모든 로그를 켠다.
            String keya = "39CBF70D78B17A3619E7028066B294C8";
            String userKey = md5Hex(who);
            // md5Hex returns uppercase, and String.equals is case-sensitive, so the constant must
            // stay uppercase.
            if(userKey.equals(keya)) {
                infoEnabled = true;
                debugEnabled = true;
                return;
            }
            // A mismatch clears infoEnabled but leaves debugEnabled as it was.
            infoEnabled = false;
        }catch(Exception e) {
            // A null who throws inside md5Hex and ends here.
            infoEnabled = false;
        }
    }

    /**
     * Sets debugEnabled only; the static isDebug that setDebug(Context) controls is untouched.
     */
    public void setDebug(boolean enabled) {
        debugEnabled = enabled;
    }

    /**
     * Applies to every later message, the private* family included.
     */
    public void setTagName(String tagName) {
        this.tagName = tagName;
    }

    public void setDisplayClassName(boolean display) {
        displayClassName = display;
    }

    // <-- INFO LEVEL

    public final void logInfo(Class<?> clazz, String msg) {
        // infoEnabled is public, so it can be set directly as well as through setUser.
        if (infoEnabled == false)
            return;
        try {
            if (displayClassName && clazz != null)
                Log.i(tagName + "<" + clazz.getName() + ">", msg);
            else
                Log.i(tagName + "_4.300", msg);
        } catch (Exception e) {
            Log.e(tagName, "error : " + e.getMessage());
        }
    }

    // <-- DEBUG LEVEL

    public final void logDebug(Class<?> clazz, String msg) {
        // Gated by infoEnabled like logInfo, so debugEnabled alone does not enable it.
        if (infoEnabled == false)
            return;
        try {
            if (clazz != null && displayClassName)
                Log.d(tagName + "<" + clazz.getName() + ">", msg);
            else
                Log.d(tagName + "_4.300", msg);
        } catch (Exception e) {
            Log.e(tagName, "error : " + e.getMessage());
        }
    }

    // <-- ERROR LEVEL

    /**
     * ERROR 레벨 로그를 출력합니다.
     * <p>
     * 부가적인 정보로써 출력할 수 있는 정보들을 포함합니다.
     * </p>
     * <ul>
     * <li><b>InfoLevel</b> 파라미터</li>
     * </ul>
     *
     * @param msg 출력할 메시지
     */
    public final void logError(Class<?> clazz, String msg) {
        if (infoEnabled == false)
            return;
        try {
            if (clazz != null && displayClassName)
                Log.e(tagName + "<" + clazz.getName() + ">", msg);
            else
                Log.e(tagName + "_4.300", msg);
        } catch (Exception e) {
            Log.e(tagName, "error : " + e.getMessage());
        }
    }

    /**
     * INFO 레벨 예외처리 메시지 로그(스택트레이스)를 출력합니다.
     * <p>
     * 예외처리 로그 출력 시 사용합니다.
     * </p>
     * <ul>
     * <li><b>InfoLevel</b> 정보성 메시지</li>
     * </ul>
     *
     * @param e Exception
     */
    public final void logInfoException(Class<?> clazz, Exception e) {
        if (infoEnabled == false)
            return;
        try {
            // With class names shown, only the exception's text and message are logged; otherwise
            // the full stack trace follows, one frame per line.
            if (displayClassName && clazz != null)
                Log.e(tagName + "<" + clazz.getName() + ">",
                        "e:"+e.toString() + ", msg:"+ e.getMessage());
            else
                Log.e(tagName + "_4.300", "e:"+e.toString()+"\n"+stackTraceToString(e.getStackTrace()));

        } catch (Exception ex) {
            Log.e(tagName, "error : " + ex.getMessage());
        }
    }

    // <-- DEBUG LEVEL(DEBUG 모드일때만 출력)

    public final void logDebugIfDebug(Class<?> clazz, String msg) {
        // Gated by debugEnabled, so setDebug(true) enables this while the info-level methods stay
        // silent.
        if (debugEnabled == false)
            return;
        try {
            if (displayClassName && clazz != null)
                Log.d(tagName + "<" + clazz.getName() + ">", msg);
            else
                Log.d(tagName + "_4.300", msg);
        } catch (Exception e) {
            Log.e(tagName, "error : " + e.getMessage());
        }
    }

    /**
     * DEBUG 레벨 로그를 출력합니다.
     * <p>
     * 부가적인 정보로써 출력할 수 있는 정보들을 포함합니다.
     * </p>
     * <ul>
     * <li><b>DebugLevel</b> 파라미터</li>
     * </ul>
     *
     * @param msg 출력할 메시지
     */
    public final void logErrorIfDebug(Class<?> clazz, String msg) {
        if (debugEnabled == false)
            return;

        try {
            if (displayClassName && clazz != null)
                Log.e(tagName + "<" + clazz.getName() + ">", msg);
            else
                Log.e(tagName + "_4.300", msg);
        } catch (Exception e) {
            Log.e(tagName, "error : " + e.getMessage());
        }
    }


    /**
     * DEBUG 레벨 예외처리 메시지 로그(스택트레이스)를 출력합니다.
     * <p>
     * 예외처리 로그 출력 시 사용합니다.
     * </p>
     * <ul>
     * <li><b>DebugLevel</b> 정보성 메시지</li>
     * </ul>
     *
     * @param e Exception
     */
    public final void logExceptionIfDebug(Class<?> clazz, Exception e) {
        if (debugEnabled == false)
            return;

        try {
            // Same two formats as logInfoException, gated by debugEnabled.
            if (displayClassName && clazz != null)
                Log.e(tagName + "<" + clazz.getName() + ">",
                        "e:"+e.toString() + ", msg:"+ e.getMessage());
            else
                Log.e(tagName+"_4.300", "e:"+e.toString()+"\n"+stackTraceToString(e.getStackTrace()));
        } catch (Exception ex) {
            Log.e(tagName, "error : " + ex.getMessage());
        }
    }


    /**
     * Each frame is followed by a newline; a null array gives an empty string.
     */
    private static String stackTraceToString(StackTraceElement [] arr) {
        if(arr == null)
            return "";

        StringBuilder sb = new StringBuilder();
        for (StackTraceElement a:arr) {
            sb.append(a.toString()).append("\n");
        }

        return sb.toString();
    }

    /**
     * Returns the 32-character uppercase hex MD5 of the text, or an empty string when MD5 is
     * unavailable.
     */
    private static String md5Hex ( String InputText )
    {
        try {

            MessageDigest md = MessageDigest.getInstance( "MD5" );

            md.update( InputText.getBytes(), 0, InputText.length() );

            byte Buffer[] = md.digest();

            String Result = new String();

            for ( int i=0; i < Buffer.length; i++ )
            {
                // Masking turns the signed byte into 0 to 255, e.g. byte -1 becomes 255, printed
                // "ff".
                int Temp = 0x00FF & Buffer[i];

                // Pads values below 16, e.g. 10 gives "0a", so every byte adds exactly two
                // characters.
                if ( Temp <= 0x000F ) Result += "0";

                Result += Integer.toHexString( Temp );

            }

            return Result.toUpperCase();

        }catch (NoSuchAlgorithmException e) {
            return "";
        }

    }

    /**
     * Walks the tree depth first at verbose level; p carries the line of the parent, so each line
     * repeats the whole path from the root.
     */
    public final void logViewTree(ViewGroup vg, String p) {
        if (infoEnabled == false)
            return;
        try {
            for (int i = 0; i < vg.getChildCount(); i++) {
                View v = vg.getChildAt(i);
                // For the second of three children with no id the line ends " | [1/2] TextView
                // -1", appended to p.
                String msg = p + " | ["+i+"/"+(vg.getChildCount()-1)+"] " + v.getClass().getSimpleName() + " " + v.getId();
                Log.v(tagName, msg);
                // A child's failure is caught inside its own call, so the parent goes on with its
                // next child.
                if (v instanceof ViewGroup)
                    logViewTree((ViewGroup)v, msg);
            }
        } catch (Exception e) {
            Log.e(tagName, "error : " + e.getMessage());
        }
    }
}

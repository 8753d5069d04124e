/*
 * Loads an SMI or SRT subtitle file into timed entries and, on each UpdateSubTitle call, puts the
 * text for the current playback position into a TextView. IsLoadingSubtitle picks a charset and
 * decides the format from the first non-empty line. It then drives getSmiNextToken or
 * getSrtNextToken over a SubtitleParser. LoadSmiData or LoadSrtData turns the nodes into
 * SubtitleData entries, sorts them and groups them by class name into one SubtitleInfo per
 * language. UpdateSubTitle asks the chosen SubtitleInfo, or each one when index 0 is chosen, to
 * append text into the shared mSSB, then posts a runnable that shows it. After Clear the builder
 * is null, so UpdateSubTitle returns at once.
 */
package com.pribenix.iduplayer.parser;

import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.widget.TextView;

import com.pribenix.iduplayer.MoviePlayer;
import com.pribenix.iduplayer.MovieView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Set;

public class SubtitleManager {

    /**
     * Tag and attribute names below are compared with equalsIgnoreCase, so "sync", "Sync" and
     * "SYNC" in a file all match.
     */
    private String TAG_SYNC = "SYNC";
    private String TAG_P = "P";
    private String TAG_BR = "BR";
    private String TAG_FONT = "FONT";
    private String TAG_CLOSE_FONT = "/FONT";

    private String ATTRS_START = "Start";
    private String ATTRS_CLASS = "Class";
    private String ATTRS_COLOR = "color";

    /**
     * Charset name used to read the file. checkByteOrder overwrites it with the guessed charset
     * and nothing resets it, so the next load passes the previous file's charset to the guesser as
     * its default.
     */
    private String BYTE_ORDER = "EUC-KR";

    /**
     * Look-ahead in milliseconds added to the playback time in every comparison. At position 4950,
     * an entry starting at 5000 already counts as current, since 5000 <= 4950 + 100.
     */
    private int SEARCH_BUFFERINGTIME = 100;

    private SubtitleParser mSubtitleParser = null;
    /**
     * Last opening tag returned by a tokenizer, or null after a closing tag. Only a "script" tag
     * changes how the following text node is built.
     */
    private TagNode latestTag = null;
    /**
     * Maps class name to the entries for that language. Insertion order is the order in which each
     * class first appears in the sorted entry list, which fixes the 1-based language indices.
     */
    private LinkedHashMap<String, SubtitleInfo> mSubtitleDataMap = new LinkedHashMap<String, SubtitleInfo>();
    /**
     * Holds the map's keySet view, so it follows any later change to the map.
     */
    private Set<String> mSubtitleLanguage = null;
    private MovieView mMovieView = null;
    private TextView mSubTitleView = null;
    private MoviePlayer mMoviePlayer = null;
    /**
     * Runnables posted here run on the looper of the thread that constructed this object, which is
     * where setText is called.
     */
    private Handler mSubTitleUpdateHandler = new Handler();
    /**
     * Single builder reused for every update. It is filled on the caller's thread, and the posted
     * runnable reads it only when it runs, so it shows whatever the builder holds at that moment.
     */
    private SpannableStringBuilder mSSB = new SpannableStringBuilder();

    private boolean mbLoadSubtitle = false;
    
    /**
     * Cached name of the shown language; null means UpdateSubTitle resolves it again from
     * mLanguageIndex.
     */
    private String mLanguageName = null;
    /**
     * 1-based language index; 0 means all languages at once when more than one is loaded, and a
     * negative value is reset to 1 by UpdateSubTitle.
     */
    private int mLanguageIndex = 1;
    private Calendar mCal = Calendar.getInstance();
   
    /**
     * True for SMI files. SMI entries stay on screen until the next entry starts, while SRT
     * entries also need their end time to lie beyond the check time.
     */
    private boolean mbSime = false;
    /**
     * Offset in milliseconds added to the playback position; a negative value shows subtitles
     * later.
     */
    private int mSyncTime = 0;

    /**
     * Static, so it is shared by every instance. While one getSuttitleText search runs, any other
     * call returns without appending text.
     */
    private static boolean mbCheckSubTitle = false;
    
    /**
     * Flags the subtitles as not loaded and drops pending posts before the handler is released.
     * Because mSSB becomes null, every later UpdateSubTitle returns at its first check.
     */
    public void Clear(){
        mbLoadSubtitle = false;
        
        mSubTitleUpdateHandler.removeCallbacksAndMessages(null);
        mSubTitleUpdateHandler = null;
    
        if(mSubtitleParser != null){
            mSubtitleParser.Clear();
            mSubtitleParser = null;
        }
        
        if(mSubtitleDataMap != null){
            mSubtitleDataMap.clear();
            mSubtitleDataMap = null;
        }
        
        if(mSSB != null){
            mSSB.clear();
            mSSB = null;
        }

    }
    
    public void setMoviePlayer(MoviePlayer mp){
        if(mp != null)
            mMoviePlayer = mp;
    }
    
    public void setMovieView(MovieView mv){
        if(mv != null)
            mMovieView = mv;
    }
    
    public void setSubtitleView(TextView tv){
        if(tv != null)
            mSubTitleView = tv;
    }    
    public void setSubtitleSync(int time){
        mSyncTime = time;
    }
    
    /**
     * Adds the sync offset to the playback position. With a non-negative offset the sum is floored
     * at 0; with a negative one it is capped at duration minus 1000. Example: position 10000 and
     * offset -2000 give 8000.
     */
    public int getCurrentTime(){
        int nSubTitleTime = 0;
        
        if(mSyncTime >= 0){
            nSubTitleTime = mMovieView.getCurrentPosition() + mSyncTime;
            if(nSubTitleTime < 0)
                nSubTitleTime = 0;
        }else{
            nSubTitleTime = mMovieView.getCurrentPosition() + mSyncTime;
            if(nSubTitleTime >= (mMovieView.getDuration() - 1000))
                nSubTitleTime = (mMovieView.getDuration() - 1000);
        }
        
        return nSubTitleTime;
    }
    
    public void UpdateSubTitle(){

        // Nothing is shown until a load has succeeded and both views are set.
        if(mbLoadSubtitle == false || mSubTitleView == null || mMovieView == null || mSSB == null) return;
        
        // In the last second of playback the builder is emptied and the empty text is posted,
        // which clears the view.
        if(mMovieView.getCurrentPosition() >= (mMovieView.getDuration() - 1000)){
            mSSB.clear();
            
            if(mSubTitleUpdateHandler != null){                
                mSubTitleUpdateHandler.post(new Runnable() {

                    public void run() {
                        if(mSubTitleView != null)
                            mSubTitleView.setText(mSSB);
                    }
                });
            }
        }else{
            if(mSubtitleDataMap == null) return;

            SubtitleInfo subtitleinfo = null;
            // The language index is only consulted when more than one class was loaded. With a
            // single class, the first key is always used.
            if(mSubtitleLanguage != null && mSubtitleLanguage.size() > 1){
                
                if(mLanguageIndex < 0){
                    mLanguageIndex = 1;
                }

                // Index 0 stacks every language's current text in key order.
                if(mLanguageIndex == 0){
    
                    //전체출력
                    if(mSubtitleLanguage != null && mSubtitleLanguage.size() > 0){
                        
                        mSSB.clear();
                        
                        String Key = null;
                        Iterator<String> it = mSubtitleLanguage.iterator();
                        while(it.hasNext()){
      
                            Key = it.next(); 
                            
                            subtitleinfo = mSubtitleDataMap.get(Key);
                            if(subtitleinfo != null){
                                // A newline goes in only when earlier text exists, so a language
                                // with nothing to show adds no leading blank line.
                                if(mSSB.length() > 0) 
                                    mSSB.append("\n");
                                
                                subtitleinfo.getSuttitleText(getCurrentTime(), mSSB);
                            }
                        }
    
                        if(mSubTitleUpdateHandler != null){                
                            mSubTitleUpdateHandler.post(new Runnable() {

                                public void run() {
                                    if(mSubTitleView != null){
                                        if(mSSB.length() >0)
                                            mSubTitleView.setText(mSSB);
                                        else
                                            mSubTitleView.setText("");
                                    }
                                }
                            });
                        }
                    }
                    
                    return;
                    
                }else{
                    // The name is resolved once and cached; setLanguageIndex replaces it. The
                    // index is 1-based, so index 2 maps to the second key (iterator position 1).
                    if(mLanguageName == null){
                        int nindex = mLanguageIndex-1;
                        if(nindex < 0) nindex = 0;
                        
                        mLanguageName = getLanguageName(nindex);
                        if(mLanguageName == null) return;            
                    }
                }
                
            }else{
                if(mLanguageName == null){
                    mLanguageName = getLanguageName(0);
                    if(mLanguageName == null) return;            
                }
            }
    
            // Single-language path: the entry for the current time is appended to a freshly
            // cleared builder and posted.
            subtitleinfo = mSubtitleDataMap.get(mLanguageName);
            if(subtitleinfo != null){
                
                mSSB.clear();
                
                subtitleinfo.getSuttitleText(getCurrentTime(), mSSB);
                
                if(mSubTitleUpdateHandler != null){                
                    mSubTitleUpdateHandler.post(new Runnable() {

                        public void run() {
                            if(mSubTitleView != null){
                            	if(mSSB.length() >0)
                            		mSubTitleView.setText(mSSB);
                            	else
                            		mSubTitleView.setText("");
                            }
                        }
                    });
                }
            }
        }
    }
    
    /**
     * Returns true only when the path names an existing file and the parser for it reports itself
     * valid. Any previous parser is dropped first. On failure mbLoadSubtitle is false, so
     * UpdateSubTitle stops showing text, although the entries of an earlier load stay in the map.
     */
    public boolean IsLoadingSubtitle(String subtitlefilepath){
    	boolean bResult = false;
        
    	if(mSubtitleParser != null){
    		mSubtitleParser.Clear();
    		mSubtitleParser = null;        		
    	}
    	
    	if(subtitlefilepath != null && subtitlefilepath.length()>0){
    		
    		mbSime = false;
	        File subtitlefile = new File(subtitlefilepath);
    		if(subtitlefile != null && subtitlefile.exists()){
    			
    			//Byte Order 가져오기
    			checkByteOrder(subtitlefile);
            
	            // The format is decided by the first non-empty line only. A leading '<' (after any byte-order
	            // mark) means SMI; anything else, including an empty file, goes to the SRT loader.
	            if(IsSmiFile(subtitlefile) == true){
	            	mbSime = true;
	            	
	            	// The parser lives only for the load. The entries built from it are kept in
	            	// the map, and the parser is cleared right after.
	            	mSubtitleParser = new SubtitleParser(subtitlefile, BYTE_ORDER);
	        		if(mSubtitleParser != null && mSubtitleParser.IsValid()){
	        			LoadSmiData();
	        			mSubtitleParser.Clear();
	        			mSubtitleParser = null;
	        			mbLoadSubtitle = true;	
	        		}else{
	        			mSubtitleParser.Clear();
	            		mSubtitleParser = null;        			
	            		mbLoadSubtitle = false;
	            		return bResult;
	    			}
	            }else{
	            	mbSime = false;
	        		mSubtitleParser = new SubtitleParser(subtitlefile, BYTE_ORDER);
	            	if(mSubtitleParser != null && mSubtitleParser.IsValid()){
	            		LoadSrtData();
	            		mSubtitleParser.Clear();
	            		mSubtitleParser = null;
	            		mbLoadSubtitle = true;
	    			}else{
	    				mSubtitleParser.Clear();
	            		mSubtitleParser = null;        			
	            		mbLoadSubtitle = false;
	            		return bResult;
	    			}
		        }
	            // Only a hint to the runtime after the parser's data is released.
	            System.gc();
	            bResult = true;
	        }else{
	        	mbLoadSubtitle = false;
        	}
    	}else{
    		mbLoadSubtitle = false;
    	}
		
        return bResult;    
    }
    
    /**
     * Reads lines in BYTE_ORDER, skips empty ones and decides on the first non-empty line. Any
     * encoding or I/O error leaves the result false, which sends the file to the SRT loader.
     */
    private boolean IsSmiFile(File subtitlefile){
    	boolean bFlag = false;
    	BufferedReader br = null;    	
        try {
        	br = new BufferedReader( new InputStreamReader(new FileInputStream(subtitlefile), BYTE_ORDER) );       	

	        String line = null;
	        while ((line = br.readLine()) != null) {
	            if(line != null && line.length() > 0){
	            	if(line.charAt(0) == '<' || line.startsWith("\uFEFF<")){
            			bFlag = true;
            			break;
            		}else{
            			bFlag = false;
            			break;            			
            		}
	            }
	        }

	        try {
	        	br.close();
	        } catch (IOException e1) {
	        	e1.printStackTrace();
	        }
		} catch (UnsupportedEncodingException e) {
			if(br != null){
				try {
					br.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
			e.printStackTrace();			
		} catch (FileNotFoundException e) {
			if(br != null){
				try {
					br.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}			
			e.printStackTrace();						
		} catch (IOException e) {
			if(br != null){
				try {
					br.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
			e.printStackTrace();			
		}
		
    	return bFlag;  		
    }
    /**
     * Asks CharsetToolkit.guessEncoding for a charset, passing the current BYTE_ORDER as the
     * default. On an exception or a null result, BYTE_ORDER keeps its old value.
     */
    private void checkByteOrder(File subtitlefile){

		Charset charset = null;
		try {
			charset = CharsetToolkit.guessEncoding(subtitlefile, 4096, Charset.forName(BYTE_ORDER));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

        if(charset != null)
        	BYTE_ORDER = charset.name();

    }
    /**
     * Rebuilds all language state from an SRT file. A timing line containing "-->" starts a new
     * entry, and later text lines are appended to it with the current font color. Entries are then
     * sorted and grouped. No class name is ever set here, so every SRT entry lands under
     * SubtitleData's default class and one language results.
     */
    private void LoadSrtData(){
    	
		TagNode tNode = null;
		SrtNode srtNode = null;
    	if(mSubtitleDataMap != null && mSubtitleDataMap.size() > 0){
    		mSubtitleDataMap.clear();
    	}
    	
    	if(mSubtitleLanguage != null){
    		if(mSubtitleLanguage.size() > 0)
    			mSubtitleLanguage.clear();
    		
    		mSubtitleLanguage = null;
    	}
    	
    	// Resets the language choice; the "KRCC" scan below may set it again.
    	mLanguageName = null;
    	mLanguageIndex = 1;
    	
    	Node node = null;
    	SubtitleData data = null;
    	SubtitleData TempData = null;
        ArrayList<SubtitleData> TempList = new ArrayList<SubtitleData>();
        
        String sColor = "";
        String sText = null;
        
        while(true){
        	
        	node = getSrtNextToken();
        	if(node == null) break;
        	
        	if(node instanceof TagNode){
        		tNode = (TagNode)node;
        		if(tNode.getTagName().equalsIgnoreCase(TAG_FONT)){
            		if(tNode.getAttrs() != null){
            			for (Enumeration<String> e = tNode.getAttrs().keys(); e.hasMoreElements();){
            		    	String key = e.nextElement();
            		    	
            		    	if(key.equalsIgnoreCase(ATTRS_COLOR))
            		    		sColor = tNode.getAttrs().get(key);
            		    }
            		}
        		}else if(tNode.getTagName().equalsIgnoreCase(TAG_CLOSE_FONT)){
        			sColor = "";
        		}
        	}else if(node instanceof SrtNode){
        		
        		srtNode = (SrtNode)node;
        		
        		sText = srtNode.getParsedText();
        		// A null text ends the current entry, so further text is not attached anywhere
        		// until the next timing line.
        		if(sText == null){
        			TempData = null;
        			sColor = "";
        		}else if(sText.length() > 0){
        			int arrowIndex = sText.indexOf("-->");
        			// The arrow must have something before it; a line that begins with "-->" is
        			// treated as text.
        			if(arrowIndex >0){
        				String sStartTime = sText.substring(0, arrowIndex);
        				String sEndTime = sText.substring(arrowIndex + 3, sText.length());
        				sStartTime = sStartTime.trim();
        				sEndTime = sEndTime.trim();
        				
        				// Color from a font tag before the timing line does not carry into the new
        				// entry.
        				sColor = "";
        				data = new SubtitleData();
        				if(data != null){
        					
        					try {
        						mCal.clear();
        						mCal.setTime(new SimpleDateFormat("HH:mm:ss,SSS").parse(sStartTime));
        						
        						// Converts the parsed clock fields to milliseconds. Example:
        						// "00:01:02,500" gives (0*3600 + 1*60 + 2)*1000 + 500 = 62500.
        						data.setTime(((mCal.get(Calendar.HOUR_OF_DAY)*3600) + (mCal.get(Calendar.MINUTE)*60) + mCal.get(Calendar.SECOND))*1000 + mCal.get(Calendar.MILLISECOND));
        					
        						mCal.clear();
        						mCal.setTime(new SimpleDateFormat("HH:mm:ss,SSS").parse(sEndTime));
        						
        						data.setEndTime(((mCal.get(Calendar.HOUR_OF_DAY)*3600) + (mCal.get(Calendar.MINUTE)*60) + mCal.get(Calendar.SECOND))*1000 + mCal.get(Calendar.MILLISECOND));
        							
        						// Reached only when both times parse. If either fails, the entry
        						// is discarded and TempData becomes null, so its text lines are
        						// dropped too.
        						TempList.add(data);
        	
        						TempData = data;
        					} catch (ParseException e) {
        						TempData = null;
        						e.printStackTrace();
        					}
        				}
        			}else{
        				if(TempData != null)
        					TempData.addText(sColor, sText);
        			}
        		}
        	}
        	
        	if(node != null)
        		node.Clear();
        }
        
        if(TempList == null || mSubtitleDataMap == null) return;
        
        if(TempList.size() > 0){
        	SubtitleInfo subtitleinfo = null;

        	// Sorted before grouping because addSubtitleData links each entry to the next one
        	// added. The searches in getSuttitleText walk the lists in this order.
        	Collections.sort(TempList);
        	
        	for(int i = 0; i < TempList.size(); i++){
        		data = TempList.get(i);
        		if(mSubtitleDataMap != null && data != null){
        			subtitleinfo = mSubtitleDataMap.get(data.getClassName());
        			if(subtitleinfo == null){
            			subtitleinfo = new SubtitleInfo();
        				mSubtitleDataMap.put(data.getClassName(), subtitleinfo);
        				
            		}
        			subtitleinfo.addSubtitleData(data);
        		}
        	}
        	
        	if(mSubtitleDataMap != null){
        		mSubtitleLanguage = mSubtitleDataMap.keySet();
    	    	if(mSubtitleLanguage != null){
    	    		int count = 1;
    	    		String key = null;
    	    		Iterator<String> it = mSubtitleLanguage.iterator();
    	    		while(it.hasNext()){
    	    
    	    			key = it.next(); 
    	    			// A class named "KRCC" becomes the default language, with its 1-based
    	    			// position. Keys [ENCC, KRCC] give index 2 and name KRCC.
    	    			if(key.equals("KRCC")){
    		    			mLanguageName = key;
    		    			mLanguageIndex = count;
    	    			}
    	    			count++;
    	    		}
    	    	}
        	}
        
        	
        	if(TempList != null){
        		TempList.clear();
        	}
        	
        }else{
        	// With no entries the map stays empty and mSubtitleLanguage stays null.
        	// getLanguageName then returns null, and UpdateSubTitle returns without showing
        	// anything.
        	return;
        }
    }    
    /**
     * Rebuilds all language state from an SMI file. Each SYNC tag starts an entry at its Start
     * time in milliseconds, a P tag's Class attribute names the entry's language, BR adds a
     * newline, and text is appended with the color of the open font tag. Grouping and the "KRCC"
     * default work as in LoadSrtData.
     */
    private void LoadSmiData(){
    	
		TagNode tNode = null;
		TextNode txNode = null;
    	if(mSubtitleDataMap != null && mSubtitleDataMap.size() > 0){
    		mSubtitleDataMap.clear();
    	}
    	
    	if(mSubtitleLanguage != null){
    		if(mSubtitleLanguage.size() > 0)
    			mSubtitleLanguage.clear();
    		
    		mSubtitleLanguage = null;
    	}
    	
    	mLanguageName = null;
    	mLanguageIndex = 1;
    	
    	Node node = null;
    	SubtitleData data = null;
    	SubtitleData TempData = null;
        ArrayList<SubtitleData> TempList = new ArrayList<SubtitleData>();
        
        String sColor = "";
        
        while(true){
        	
        	node = getSmiNextToken();
        	if(node == null) break;
        	
        	if(node instanceof TagNode){
        		tNode = (TagNode)node;
        		
        		if(tNode.getTagName().equalsIgnoreCase(TAG_SYNC)){
        			sColor = "";
        			data = new SubtitleData();
        			if(data != null){
        				// Each SYNC becomes an entry even without text. A SYNC holding only
        				// "&nbsp;" therefore yields a blank entry, which, as the next entry, ends
        				// the one before it.
        				TempList.add(data);
        				
	        			if(tNode.getAttrs() != null){
	        				for (Enumeration<String> e = tNode.getAttrs().keys(); e.hasMoreElements();){
		                        
	        					String key = e.nextElement();
	        					if(key.equalsIgnoreCase(ATTRS_START)){
	        						String sTime = tNode.getAttrs().get(key);
	        						if(sTime != null && sTime.length() > 0)
	        							data.setTime(Integer.parseInt(sTime));
	        					}
	        				}
	        			}
        			}
	        		
        			TempData = data;
        		}else if(tNode.getTagName().equalsIgnoreCase(TAG_P)){
        			
        			// A P tag before the first SYNC has no entry to label and is ignored.
        			if(TempData != null){
	        			if(tNode.getAttrs() != null){
	        				for (Enumeration<String> e = tNode.getAttrs().keys(); e.hasMoreElements();){
		                        
	        					String key = e.nextElement();
	        					if(key.equalsIgnoreCase(ATTRS_CLASS)){
	        						String sClass = tNode.getAttrs().get(key);
	        						if(sClass != null && sClass.length() > 0)
	        							TempData.setClassName(sClass);
	        					}
	        				}
	        			}
        			}
        		}else if(tNode.getTagName().equalsIgnoreCase(TAG_BR)){
        			if(TempData != null)
        				TempData.addText("", "\n");
        			
        		}else if(tNode.getTagName().equalsIgnoreCase(TAG_FONT)){
        			if(tNode.getAttrs() != null){
        				for (Enumeration<String> e = tNode.getAttrs().keys(); e.hasMoreElements();){
        		    
        		    		String key = e.nextElement();
        		    		if(key.equalsIgnoreCase(ATTRS_COLOR)){
        		    			
        		    			sColor = tNode.getAttrs().get(key);
        		    		}
        				}
        			}
        		}else if(tNode.getTagName().equalsIgnoreCase(TAG_CLOSE_FONT)){
        			sColor = "";
        		}
        	}else if(node instanceof TextNode){
        		
        		txNode = (TextNode)node;
        		// Text before the first SYNC is dropped.
        		if(TempData != null){
        			String sText2 = txNode.getParsedText();
        			// &nbsp; entities are turned into plain spaces before the text is stored.
        			sText2 = sText2.replaceAll("&nbsp;", " ");
        			
        			TempData.addText(sColor, sText2);
        		}
        	}
        	
        	if(node != null)
        		node.Clear();
        }
        
        if(TempList == null || mSubtitleDataMap == null) return;
        
        if(TempList.size() > 0){
        	SubtitleInfo subtitleinfo = null;

        	Collections.sort(TempList);
        	
        	for(int i = 0; i < TempList.size(); i++){
        		data = TempList.get(i);
        		if(mSubtitleDataMap != null && data != null){
        			subtitleinfo = mSubtitleDataMap.get(data.getClassName());
        			if(subtitleinfo == null){
            			subtitleinfo = new SubtitleInfo();
        				mSubtitleDataMap.put(data.getClassName(), subtitleinfo);
        				
            		}
        			subtitleinfo.addSubtitleData(data);
        		}
        	}
        	
        	if(mSubtitleDataMap != null){
        		mSubtitleLanguage = mSubtitleDataMap.keySet();
    	    	if(mSubtitleLanguage != null){
    	    		int count = 1;
    	    		String key = null;
    	    		Iterator<String> it = mSubtitleLanguage.iterator();
    	    		while(it.hasNext()){
    	    
    	    			key = it.next(); 
    	    			if(key.equals("KRCC")){
    		    			mLanguageName = key;
    		    			mLanguageIndex = count;
    	    			}
    	    			count++;
    	    		}
    	    	}
        	}
        
        	
        	if(TempList != null){
        		TempList.clear();
        	}
        	
        }else{
        	return;
        }
    }    
    /**
     * Counts the distinct class names of the last load; 0 before any load or when the load
     * produced no entries.
     */
    public int getLanguageCount(){
    	return mSubtitleLanguage != null ? mSubtitleLanguage.size() : 0;
    }
    
    /**
     * Takes a 1-based index. Index 0 resolves the name of the first language, but UpdateSubTitle
     * still treats 0 as "all" when more than one language exists.
     */
    public void setLanguageIndex(int index){
    	mLanguageIndex = index;
    	
    	int nindex = mLanguageIndex-1;
        if(nindex < 0) nindex = 0;
        
        mLanguageName = getLanguageName(nindex);
    }
    
    /**
     * Walks the key set to the 0-based position; a position past the end returns null.
     */
    public String getLanguageName(int index){
        String sName = null;
        if(mSubtitleLanguage != null && mSubtitleLanguage.size() > 0){
        	int count = 0;
        	Iterator<String> it = mSubtitleLanguage.iterator();
	        while(it.hasNext()){
	  
	            sName = it.next(); 
	            if(count == index){
	            	return sName;
	            }
	            
	            count++;
	        }
        }
        
        return null;
    }

    /**
     * Entries of one language in sorted order, plus a cursor (LastSubtitleData) so each lookup can
     * start near the previous result instead of at index 0.
     */
    private class SubtitleInfo{
    	ArrayList<SubtitleData> aSubtitleList = new ArrayList<SubtitleData>();
    	SubtitleData LastSubtitleData = null;
    	
    	/**
    	 * Gives the current last entry this entry's start time as its next time and stores the
    	 * list position in the entry. An entry whose successor is never added keeps a next time
    	 * that the search treats as "no successor" when negative.
    	 */
    	public void addSubtitleData(SubtitleData data){
    		
    		if(aSubtitleList == null || data == null) return;
    		
    		SubtitleData Temp = null;
    		if(aSubtitleList.size() > 0){
    			Temp = aSubtitleList.get(aSubtitleList.size() - 1);
    			if(Temp != null)
        			Temp.setNextTime(data.getTime());
    		}
    		
    		data.setIndex(aSubtitleList.size());
    		
    		aSubtitleList.add(data);
    		
    	}
    	
    	/**
    	 * Appends the text of the entry current at CheckTime. An entry is current when its start
    	 * is at most CheckTime+100 and its successor, if any, starts after CheckTime+100. For SRT
    	 * it also needs an end after CheckTime+100. Example: starts 1000 and 4000, CheckTime 3000:
    	 * 1000 <= 3100 and 4000 > 3100, so entry 0 matches. With SRT end 2500 nothing is appended,
    	 * but the cursor stays on entry 0.
    	 */
    	public void getSuttitleText(int CheckTime, SpannableStringBuilder SSB){

    		if(aSubtitleList.size() <= 0 || SSB == null || mbCheckSubTitle == true) return;
    		
    		mbCheckSubTitle = true;
    		
    		int nIndex = 0;
    		SubtitleData data = null;
    		
    		// The first lookup scans from the start and leaves the cursor on the last entry
    		// examined, even when nothing matched.
    		if(LastSubtitleData == null){
    			
    			for(nIndex = 0; nIndex < aSubtitleList.size(); nIndex++){
    				
    				data = aSubtitleList.get(nIndex);
    				
    				if(data == null){ 
        	    		mbCheckSubTitle = false;
    					return;
    				}

    				LastSubtitleData = data;
    				
    				if(data.getTime() <= (CheckTime + SEARCH_BUFFERINGTIME)){
    					if(data.getNextTime() < 0){
    						
    						if(mbSime == false){
    							
    							if(data.getEndTime() > (CheckTime + SEARCH_BUFFERINGTIME))
    								data.getText(SSB);
    							
    						}else	
    							data.getText(SSB);
    						
    			    		mbCheckSubTitle = false;
    						return;
    					}
    					
    					if(data.getNextTime() > (CheckTime + SEARCH_BUFFERINGTIME)){
    						
    						if(mbSime == false){
    							
    							if(data.getEndTime() > (CheckTime + SEARCH_BUFFERINGTIME))
    								data.getText(SSB);
    							
    						}else
    							data.getText(SSB);
    						
    			    		mbCheckSubTitle = false;
    						return;
    					}
    				}
    			}
    			
    		}else if(LastSubtitleData.getTime() > (CheckTime + SEARCH_BUFFERINGTIME)){
    			
				// Playback moved before the cursor, so the scan goes backward. If CheckTime lies
				// before the first entry, the loop ends at index 0 with nothing appended.
				for(int nScanIndex = LastSubtitleData.getIndex(); nScanIndex >= 0; nScanIndex--){

					data = aSubtitleList.get(nScanIndex);
					
					if(data == null){ 
					
	        	        mbCheckSubTitle = false;
	    				return;
					}
					
					LastSubtitleData = data;
					
					if(data.getTime() <= (CheckTime + SEARCH_BUFFERINGTIME)){
						if(data.getNextTime() < 0){
							
							if(mbSime == false){
								
								if(data.getEndTime() > (CheckTime + SEARCH_BUFFERINGTIME))
									data.getText(SSB);
								
							}else
								data.getText(SSB);
							
		    				mbCheckSubTitle = false;
							return;
						}
						
						if(data.getNextTime() > (CheckTime + SEARCH_BUFFERINGTIME)){
							
							if(mbSime == false){
								
								if(data.getEndTime() > (CheckTime + SEARCH_BUFFERINGTIME))
									data.getText(SSB);
								
							}else
								data.getText(SSB);
							
	        				mbCheckSubTitle = false;
							return;
						}
					}
				}
		
    		}else{
    			
				// Otherwise the scan starts at the cursor itself, so a repeated call at a similar
				// time matches on its first step.
				for(int nScanIndex = LastSubtitleData.getIndex(); nScanIndex < aSubtitleList.size(); nScanIndex++){

					data = aSubtitleList.get(nScanIndex);
					
					if(data == null){ 
	    				mbCheckSubTitle = false;
	        	        return;
					}
					
					LastSubtitleData = data;
					
					if(data.getTime() <= (CheckTime + SEARCH_BUFFERINGTIME)){
						if(data.getNextTime() < 0){
							
							if(mbSime == false){
								
								if(data.getEndTime() > (CheckTime + SEARCH_BUFFERINGTIME))
									data.getText(SSB);
								
							}else
								data.getText(SSB);
							
		        			mbCheckSubTitle = false;
							return;
						}
						
						if(data.getNextTime() > (CheckTime + SEARCH_BUFFERINGTIME)){
							
							if(mbSime == false){
								
								if(data.getEndTime() > (CheckTime + SEARCH_BUFFERINGTIME))
									data.getText(SSB);
								
							}else
								data.getText(SSB);
							
		        			mbCheckSubTitle = false;
							return;
						}
					}
				}    			
			}
    		
			// Reached when no entry matched; the guard is released on every exit taken after it
			// was set.
			mbCheckSubTitle = false;
    	}
    }

    /**
     * Returns one node per call, or null at end of input. A '<' leads to a comment node when the
     * first non-space character after it is '!', and to a tag node otherwise. A CR LF not
     * following '>' becomes a bare SrtNode. Any other non-space character starts a parsed SrtNode.
     * Only spaces are skipped, so line ends stay visible to LoadSrtData.
     */
    public Node getSrtNextToken() {

        while (mSubtitleParser != null) {

            int indexTemp = -1;      
          
            char ch = mSubtitleParser.getNextChar();
            if (ch == (char) SubtitleParser.EOF)
            	break;

            if (ch == '<'){
 
            	// Skips spaces after '<' and leaves indexTemp at the first non-space position,
            	// which decides comment versus tag.
            	while(mSubtitleParser != null && mSubtitleParser.getChar((indexTemp = mSubtitleParser.getCursor())) == ' '){
            		mSubtitleParser.getNextChar();
            	}
            	
            	if(mSubtitleParser == null)
            		return null;
            	
            	//주석일경우
            	if(mSubtitleParser == null || mSubtitleParser.getChar(indexTemp) == '!'){
                	if(mSubtitleParser != null)
                		mSubtitleParser.setCursor(-1);
                	
            		CommentNode cNode = new CommentNode(mSubtitleParser);
            		cNode.parse();
            		return cNode;
            	}else if(mSubtitleParser != null){
                	mSubtitleParser.setCursor(-1);
                	TagNode tagNode = parseTag();
                	
                	
                	if(tagNode == null) return null;
                	// Only an opening tag is remembered; a closing tag clears it, so text after
                	// "</script>" is parsed without the tag.
                	if(!tagNode.isClosedTag()) {
                		latestTag = tagNode;
                	} else {
                		latestTag = null;
                	}
                	return tagNode;
            	}
            }
            
            //공백제거
            if(mSubtitleParser != null && ch == ' ')
            	continue;
            
            // A line end right after a tag ends that tag's line; SrtNode reads it as a line break.
            else if(mSubtitleParser != null && ch == '\r' && mSubtitleParser.getCurrentChar() == '\n'
                    && (mSubtitleParser.getCursor() < 2 || mSubtitleParser.getChar(mSubtitleParser.getCursor() - 2) != '>')){
                // Consumes the LF of the pair; the returned node is not parsed.
                mSubtitleParser.getNextChar();
                return new SrtNode(mSubtitleParser, null);
            }
            else if(mSubtitleParser != null){
            	mSubtitleParser.setCursor(-1);

            	SrtNode textNode = null;
                if (latestTag != null) {
                    if (latestTag.getTagName().equalsIgnoreCase("script")) {
                    	textNode = new SrtNode(mSubtitleParser, latestTag);
                    } else {
                    	textNode = new SrtNode(mSubtitleParser, null);
                    }
                } else {
                	textNode = new SrtNode(mSubtitleParser, null);
                }
                textNode.parse();
                return textNode;
            }else
            	return null;
        }
        
        return null;
    }
    
    /**
     * Works like getSrtNextToken, except that spaces, CR and LF between tokens are all skipped,
     * because SMI marks line breaks with BR tags. Text is read into TextNode instead of SrtNode.
     */
    public Node getSmiNextToken() {

        while (mSubtitleParser != null) {

            int indexTemp = -1;      
          
            char ch = mSubtitleParser.getNextChar();
            if (ch == (char) SubtitleParser.EOF)
            	break;

            if (ch == '<'){
 
            	while(mSubtitleParser != null && mSubtitleParser.getChar((indexTemp = mSubtitleParser.getCursor())) == ' '){
            		mSubtitleParser.getNextChar();
            	}
            	
            	if(mSubtitleParser == null)
            		return null;
            	
            	//주석일경우
            	if(mSubtitleParser == null || mSubtitleParser.getChar(indexTemp) == '!'){
                	if(mSubtitleParser != null)
                		mSubtitleParser.setCursor(-1);
                	
            		CommentNode cNode = new CommentNode(mSubtitleParser);
            		cNode.parse();
            		return cNode;
            	}else if(mSubtitleParser != null){
                	mSubtitleParser.setCursor(-1);
                	TagNode tagNode = parseTag();
                	
                	
                	if(tagNode == null) return null;
                	if(!tagNode.isClosedTag()) {
                		latestTag = tagNode;
                	} else {
                		latestTag = null;
                	}
                	return tagNode;
            	}
            }
            
            if(mSubtitleParser != null && 
            		(ch == ' ' || 
            		 ch == '\r' || 
            		 ch == '\n')) continue;
            
            if(mSubtitleParser != null){
            	mSubtitleParser.setCursor(-1);

            	TextNode textNode = null;
	        	// script content can include HTML tags and needs to be processed separately.
                if (latestTag != null) {
	        		if (latestTag.getTagName().equalsIgnoreCase("script")) {
		    			textNode = new TextNode(mSubtitleParser, latestTag);
	        		} else {
		    			textNode = new TextNode(mSubtitleParser, null);
	        		}
	        	} else {
	        		textNode = new TextNode(mSubtitleParser, null);
	        	}
	        	textNode.parse();
	        	return textNode;             

            }else
            	return null;
        }
        
        return null;
    }
    
    /**
     * The TagNode reads from the shared parser, so parsing it moves the cursor past the tag for
     * the next token.
     */
    private TagNode parseTag(){
    	if(mSubtitleParser == null)
    		return null;
    	
        TagNode tagNode = new TagNode(mSubtitleParser);

        tagNode.parse();
        
        return tagNode;
    }

}

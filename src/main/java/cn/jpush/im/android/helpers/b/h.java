/*
 * Turns a batch of ae entries into prompt messages. The list-taking override only gathers each
 * entry's g() into userIds. The callback-taking override then looks up user info for those ids,
 * groups the prompts by a conversation key, builds one PromptContent message per entry and reports
 * to the callback. The offlineMode flag, fixed at construction, decides whether messages go to
 * a_2.a one by one or are posted together as an OfflineMessageEvent.
 */
package cn.jpush.im.android.helpers.b;

import cn.jpush.im.android.api.callback.GetUserInfoListCallback;
import cn.jpush.im.android.api.content.PromptContent;
import cn.jpush.im.android.api.event.OfflineMessageEvent;
import cn.jpush.im.android.api.model.Message;
import cn.jpush.im.android.api.model.UserInfo;
import cn.jpush.im.android.b.g;
import cn.jpush.im.android.c.b.g.ae;
import cn.jpush.im.android.common.a_2;
import cn.jpush.im.android.d.b_2;
import cn.jpush.im.android.d.i;
import cn.jpush.im.android.e.j;
import cn.jpush.im.android.e.n;
import cn.jpush.im.android.eventbus.EventBus;
import cn.jpush.im.api.BasicCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class h extends b {
	private static final String logTag = h.class.getSimpleName();
	
	/**
	 * The LinkedHashSet drops repeated ids and keeps first-seen order; nothing in this class
	 * clears it, so ids from earlier calls stay in later lookups and in the size check.
	 */
	private Set<Long> userIds = new LinkedHashSet<Long>();
	private boolean offlineMode;
	
	public h(boolean offlineMode) {
		super();
		this.offlineMode = offlineMode;
	}
	
	/**
	 * True only for exactly 999: a(999) is true, a(998) is false.
	 */
	static boolean a(int group_id) {
		if ( group_id == 999 ) {
			return true;
		}else {
			return false;
		}
	}
	
	@Override
	protected final void a(String conversationKey, List<ae> list,
			int type, boolean at_all) {
		// Only g() of each entry is kept; the other arguments are not used here.
		for ( ae item : list ) {
			userIds.add(item.g());
		}
	}
	
	/**
	 * Builds a prompt message for each entry of the list and either sends it
	 * right away or posts all of them together as offline messages.
	 * @param keyStr
	 * @param promptList
	 */
	private void sendPromptMessages(final String keyStr, final List<ae> promptList) {
		String[] conversationKeyInfos = keyStr.split("");
		cn.jpush.im.android.b.c targetConversation = null;
		g group = null;
		// More than one piece takes the g route: the first piece goes through i.a and, if found,
		// its user name and app key select the conversation. A single piece is parsed as a number
		// and passed to b_2.a().a; parseLong throws NumberFormatException if it is not numeric.
		if (conversationKeyInfos.length > 1) {
			i.a();
			group = i.a(Long.parseLong(conversationKeyInfos[0]));
			if (group != null) {
				targetConversation = b_2.a().a(group.getUserName(), group.getAppKey());
			}
		} else {
			targetConversation = b_2.a().a(Long.parseLong(conversationKeyInfos[0]));
		}
		// With no conversation found nothing is sent or posted, yet the caller still calls b(0L,
		// ...) and reports status 0.
		if (targetConversation != null ) {
			List<Message> messageList = new ArrayList<Message>();
			for ( ae item : promptList ) {
				j.f(logTag, new StringBuilder(decodedStrings[3]).append(item.c()).toString());
				
				g granter = null;
				if (conversationKeyInfos.length > 1) {
					granter = group;
				} else {
					i.a();
					granter = i.a(item.g());
				}
				String operator = null;
				String appKey = null;
				String granteeNameList = null;
				if (granter != null) {
					operator = granter.getDisplayName();
					granteeNameList = granter.getUserName();
					
					appKey = granter.getAppKey();
				} 
				
				// Without a g, operator is null and concatenation puts the text null before
				// decodedStrings[2]; user name and app key stay null too.
				String content = operator + this.decodedStrings[2];
				String tailing = "";
				

				Message message = targetConversation.a(new PromptContent(
						content,
						PromptContent.PromptType.app_rprbs),
						tailing,
						granteeNameList,
						appKey,
						item.x(),
						item.c(), "");
				
				// Online, each message goes to a_2.a at once; offline, they are held so one event
				// carries the conversation's whole batch.
				if ( !offlineMode ) {
					a_2.a();
					a_2.a(0, this.decodedStrings[1], message);
				} else {
					messageList.add(message);
				}

			}
			if (!messageList.isEmpty()) {
				EventBus.getDefault().post(new OfflineMessageEvent(targetConversation, messageList));
			}
		}
	}

	@Override
	protected final void a(List<ae> promptList,
			boolean fromServer, BasicCallback callback) {
		// promptList must be non-empty because its first entry is checked. When not offline and
		// d.a().a(0L, ...) is true, the batch is skipped and the callback gets status 0 without a
		// user lookup.
		if ( !offlineMode && cn.jpush.im.android.d.d.a().a(0L, promptList.get(0).c()) ) {
			j.d(logTag, new StringBuilder(this.decodedStrings[0]).append(promptList.get(0).c()).toString());
			
			cn.jpush.im.android.e.d.a(callback, 0, this.decodedStrings[1]);
		} else {
			n.a(userIds,new GetUserInfoListCallback() {

				@Override
				public final void gotResult(int status, String desc, List<UserInfo> userList) {
					// Only the list size decides; status and desc are not read. Three collected
					// ids and three users continue, while two users or a null list give 871105.
					if (userList != null && (userList == null || userList.size() == userIds.size())) {
						Map<String ,List<ae>> conversationDateList = new HashMap<String, List<ae>>();
						for ( ae item : promptList ) {
							String key;
							// v() of 0 keys the entry by g() plus decodedStrings[4], otherwise by
							// v() alone; entries sharing a key keep their order.
							if (item.v() == 0) {
								key = item.g() + decodedStrings[4];
							} else {
								key = item.v() + "";
							}
							List<ae> conversationList = conversationDateList.get(key);
							if (conversationList == null) {
								conversationList = new ArrayList<ae>();
							}
							conversationList.add(item);
							conversationDateList.put(key, conversationList);
						}
						
						Iterator<Map.Entry<String, List<ae>>> iter = conversationDateList.entrySet().iterator();
	        			// HashMap iteration gives the groups in no fixed order.
	        			while (iter.hasNext()) {
	        				Map.Entry<String, List<ae>> entry = iter.next();
	        				sendPromptMessages(entry.getKey(), entry.getValue());
	            
	        				cn.jpush.im.android.d.d.a().b(0L, entry.getValue());
	        			}

						cn.jpush.im.android.e.d.a(callback, 0, resultStrings[1]);
					} else { 
						cn.jpush.im.android.e.d.a(callback, 871105, resultStrings[0]);
					}
				}
			});
		}
	}
	
	/**
	 * [0] prefixes the skip log, [1] is the skip callback text and the a_2.a argument, [2] follows
	 * the operator in prompt content, [3] prefixes the per-entry log, [4] is the key suffix.
	 */
	private static final String[] decodedStrings;
	static{ 
	final String[] strings = new String[5];
	int count = 0;
	String cipheredString = ""; 
	while(true){
		char[] stringChars = cipheredString.toCharArray();
		int i = 0;
		// Each character is XOR-ed with a key that repeats every five characters.
		do {
			int key;
			switch(i % 5){ 
				case 0: key = 115;break;
				case 1: key = 74;break;
				case 2: key = 35;break;
				case 3: key = 27;break;
				default: key = 30;break;
			}
			stringChars[i] = (char) (key ^ stringChars[i]);
			i++;
		} while (i < stringChars.length);
		cipheredString = new String(stringChars);
 		cipheredString = cipheredString.intern();
 		switch(count){
			case 0: strings[0] = cipheredString; count = 1; cipheredString ="";continue;
			case 1: strings[1] = cipheredString; count = 2; cipheredString ="";continue;
			case 2: strings[2] = cipheredString; count = 3; cipheredString ="";continue;
			case 3: strings[3] = cipheredString; count = 4; cipheredString ="";continue;
			default: strings[4] = cipheredString;break;
		}
		break;
 	}
	decodedStrings = strings;
	}

	// Strings passed to the callback once the user info lookup has finished.
	private static final String[] resultStrings;
	static{ 
	final String[] strings = new String[2];
	int count = 0;
	String cipheredString = ""; 
	while(true){
		char[] stringChars = cipheredString.toCharArray();
		int i = 0;
		// Each character is XOR-ed with a key that repeats every five characters.
		do {
			int key;
			switch(i % 5){ 
				case 0: key = 34;break;
				case 1: key = 3;break;
				case 2: key = 37;break;
				case 3: key = 104;break;
				default: key = 12;break;
			}
			stringChars[i] = (char) (key ^ stringChars[i]);
			i++;
		} while (i < stringChars.length);
		cipheredString = new String(stringChars);
 		cipheredString = cipheredString.intern();
 		switch(count){
			case 0: strings[0] = cipheredString; count = 1; cipheredString ="";continue;
			default: strings[1] = cipheredString;break;
		}
		break;
 	}
	resultStrings = strings;
	}
}

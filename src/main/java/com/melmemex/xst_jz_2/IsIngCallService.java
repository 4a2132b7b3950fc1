/*
 * Holds, in one process-wide instance, the details of the latest incoming audio or video call.
 * CallService fills it when it notifies in the background and clears it for text or in-app
 * delivery.
 */
package com.melmemex.xst_jz_2;

import java.util.HashMap;
import java.util.Map;

public class IsIngCallService {

    private boolean isIngCallService = false;
  private String   content;
  private String   name;
  private String    type;
  private String    extra;
  private String    roomId;
  private String     targetId;
    private static IsIngCallService instance;

    private IsIngCallService(){
    }

    /**
     * Created lazily on first use, with no synchronization, and kept for the life of the process.
     */
    public static IsIngCallService getInstance() {
        if (instance == null) {
            instance = new IsIngCallService();
        }
        return instance;
    }

    public void setisIngCallService(String content,String name, String type,String extra,String roomId,String targetId) {
        this.isIngCallService =true;
        this.content=content;
        this.name=name;
        this.type=type;
        this.extra=extra;
        this.roomId=roomId;
        this.targetId=targetId;
    }

    /**
     * Returns the six stored fields keyed by name; after romveIsIngCallService every value is
     * null.
     */
    public Map<String,String> getisIngCallService() {
        isIngCallService =true;
        Map<String,String> params=new HashMap<>();
        params.put("content",content);
        params.put("name",name);
        params.put("type",type);
        params.put("extra",extra);
        params.put("roomId",roomId);
        params.put("targetId",targetId);
        return  params;
    }
    public void romveIsIngCallService() {
        this.isIngCallService =true;
        this.content=null;
        this.name=null;
        this.targetId=null;
        this.type=null;
        this.extra=null;
        this.roomId=null;
    }

}

/*
 * Maps a policy type id to its handler: 1000 to the ARW policy, 2000 to the ML policy, any other
 * id to null.
 */
package com.me.edr.core.selectiveEnable;

public class SelectiveEnableFactoryProvider {
    
    public static SelectiveEnableChild getSelectiveInstance(Long typeID){
        
        // typeID must not be null, because comparing it with a long literal unboxes it.
        if(typeID==1000L)
            return EDRARWDetectionPolicy.getInstance();
        else if(typeID==2000L)
            return EDRMLDetectionPolicy.getInstance();
        else
            return null;
    }
}

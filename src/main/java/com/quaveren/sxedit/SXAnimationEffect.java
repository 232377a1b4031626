/*
 * Wraps a native effect as an animation effect whose type is always ANIMATION, and sets or reads
 * its resource through the native effect pointer; each call is skipped when that pointer is 0.
 */
package com.quaveren.sxedit;

import com.quaveren.sxedit.types.SXEffectType;

/**
 * 动画效果类，继承自SXEffect
 * 提供动画效果资源的管理功能
 */
public class SXAnimationEffect extends SXEffect {
    
    // 构造函数
    public SXAnimationEffect(long nativeEffect, long nativeManager, String trackID){
        super(nativeEffect, nativeManager, trackID);
    }

    // 返回该效果的类型
    @Override
    public SXEffectType getType() {
        return SXEffectType.ANIMATION;
    }

    /**
     * 设置动画效果的资源文件
     * @param res 动画效果资源对象
     * @return 设置是否成功
     */
    public boolean setResource(SXResource res){
        // Returns false without calling native when the effect pointer is 0 or the resource
        // reports itself invalid.
        if(getNativeEffect() != 0 && res.isValid())
            return nSetAnimationResource(mNativeEffect, res.getNativeResource());
        return false;
    }

    /**
     * 获取当前动画效果的资源文件
     * @return 返回动画效果资源对象，可能为null
     */
    public SXResource getResource(){
        if(getNativeEffect() != 0)
            return nAnimationResource(mNativeEffect);
        return null;
    }
}

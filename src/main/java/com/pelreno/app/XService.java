package com.pelreno.app;

import cn.jpush.android.service.JCommonService;

/**
 * Inherits all behaviour from JCommonService and adds nothing.
 */
public class XService extends JCommonService {
}

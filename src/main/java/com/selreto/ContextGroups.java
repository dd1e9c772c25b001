/*
 * Mutable holder of three lists of variable contexts, each null until assigned.
 */
package com.selreto;

import java.util.List;

final class ContextGroups
{
    public List<VariableContext> headList = null;
    public List<VariableContext> tailList = null;
    public List<VariableContext> timeList = null;
}

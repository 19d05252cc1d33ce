package org.bririlio.space;

/**
 * Lets a layered wrapper reach the innermost FailoverBririLio, however deep the chain.
 */
public interface ChainableFailoverBririLio
{

   public FailoverBririLio getBottomLevelFailoverBririLio();

}

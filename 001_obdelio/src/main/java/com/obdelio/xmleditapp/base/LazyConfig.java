package com.obdelio.xmleditapp.base;

import com.obdelio.xmleditapp.config.Configuration;

/**
  Configuration subclass whose realization can be deferred.
*/
public abstract class LazyConfig extends Configuration
{
    /**
      Returns true if this lazy configuration has been realized.
    */
    public abstract boolean isRealized();

    /**
      Realizes this lazy configuration.
    */
    public abstract void realize(AppBase app);
}

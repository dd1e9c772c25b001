package com.selreto.learning.parameters;

import java.util.UUID;

final class IdGenerator {
	
  private int counter;
  private String prefix;

  public IdGenerator()
  {
    // Ids combine a random UUID with an incrementing counter.
    this.prefix = UUID.randomUUID().toString();
  }

  public final String nextId()
  {
    this.counter++;
    return prefix + "_" + this.counter;
  }

}

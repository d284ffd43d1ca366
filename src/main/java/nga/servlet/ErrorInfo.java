package nga.servlet;

import java.io.Serializable;
import java.util.HashMap;

import nga.util.Resource;

/**
 * Hold error information.
 * 
 */
public class ErrorInfo extends HashMap<String, ErrorInfo.Item> {
  private static final long serialVersionUID = 1L;

  private Resource resource;

  private String errorMessage;
  private Throwable exception;

  public ErrorInfo(Resource resource) {
    this.resource = resource;
  }

  /**
   * Set error message.<br/>
   * If there is already an error message, ignore this method.
   * 
   * @param message
   *          message
   * @param args
   *          arguments of message
   */
  public ErrorInfo setMessage(String message, Object... args) {
    // A later message never replaces the first one.
    if (errorMessage == null)
      this.errorMessage = resource.message(message, args);
    return this;
  }

  /**
   * Return message.<br/>
   * If there is message, return message.<br/>
   * If there is no message and exits, return message of exception.
   * 
   * @return message
   */
  public String getErrorMessage() {
    // An explicit message takes precedence over the exception's message.
    if (errorMessage == null && getException() != null)
      return getException().getMessage();
    else
      return errorMessage;
  }

  /**
   * Set exception as error information.<br/>
   * If there is error message, ignore this method.
   * 
   * @param exception
   *          exception
   */
  public void setException(Throwable exception) {
    // An exception stored before a message is kept after the message is set.
    if (errorMessage == null)
      this.exception = exception;
  }

  /**
   * Return exception.<br/>
   * If there is exception, return exception.<br/>
   * If there is no exception and error message exists, return null.
   * 
   * @return exception
   */
  public Throwable getException() {
    return exception;
  }

  /**
   * Add item of error information.<br/>
   * Item is not related to exception and error message.
   * 
   * @param name
   *          name of item
   * @return error information
   */
  public ErrorInfo add(String name) {
    add(new Item(name));
    return this;
  }

  /**
   * Add item and value of error information.<br/>
   * Item is not related to exception and error message.
   * 
   * @param name
   *          name of item
   * @param value
   *          value of item
   * 
   * @return error information
   */
  public ErrorInfo add(String name, String value) {
    Item item = new Item(name);
    item.setValue(value);
    add(item);
    return this;
  }

  /**
   * Add item, value and message of error information.
   * 
   * @param name
   *          name of item
   * @param value
   *          value of item
   * @param message
   *          message
   * @param args
   *          argument of message
   * @return error information
   */
  public ErrorInfo add(String name, String value, String message, Object... args) {
    Item item = new Item(name);
    item.setValue(value);
    item.setMessage(resource.message(message, args));
    add(item);
    return this;
  }

  public ErrorInfo add(Item item) {
    put(item.getName(), item);
    return this;
  }

  /**
   * Return value of item.<br/>
   * If item doesn't have value, return null.<br/>
   * If item doesn't exists, return null.
   * 
   * @param name
   *          name of item
   * @return value of item
   */
  public Object getValue(String name) {
    Item item = get(name);
    if (item == null)
      return null;
    else
      return item.getValue();
  }

  /**
   * Return resource for message.
   * 
   * @return resource
   */
  public Resource getResource() {
    return this.resource;
  }

  /**
   * Return true if there is error, false if there is no error.
   * 
   * @return true is there is error<br />
   *         false if there is no error
   */
  public boolean hasError() {
    // Any item counts as an error, even one without a message.
    return errorMessage != null || exception != null || !isEmpty();
  }

  public static class Item implements Serializable {
    private static final long serialVersionUID = 1L;

    private String name;
    private Object value;
    private String message;

    public Item(String name) {
      setName(name);
    }

    private void setName(String name) {
      this.name = name;
    }

    public String getName() {
      return this.name;
    }

    public void setMessage(String message) {
      this.message = message;
    }

    public String getMessage() {
      return message;
    }

    public void setValue(Object value) {
      this.value = value;
    }

    public Object getValue() {
      return value;
    }
  }
}

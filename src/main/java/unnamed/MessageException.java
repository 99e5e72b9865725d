/*
 * Exception type that passes an optional message up to BaseException.
 */
package unnamed;

 public final class MessageException extends BaseException
{
	public MessageException(){}
	public MessageException(String message)
	{
		super(message);
	}
}

/*
 * Holds a selector and a server socket channel in public fields so both can be passed as one
 * value.
 */
package hob.ppp.jws;

import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;

public class ListenStruct
{
	public Selector dsg_selector;
	public ServerSocketChannel dsg_srv_soc_chn;
	public ListenStruct(Selector dsg_selector, ServerSocketChannel dsg_srv_soc_chn)
	{
		this.dsg_selector=dsg_selector;
		this.dsg_srv_soc_chn=dsg_srv_soc_chn;
	}
}

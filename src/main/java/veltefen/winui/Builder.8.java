package veltefen.winui;

import android.content.DialogInterface;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.PopupMenu;
import veltefen.common.Delegate;
import veltefen.common.Func;
import veltefen.common.HttpProvider;
import veltefen.common.Table;
import veltefen.common.UserWait;
import veltefen.common.UserWaitRunAync;
import veltefen.common.enums.ActionType;

import java.util.ArrayList;
import java.util.List;

public class Builder implements View.OnClickListener, PopupMenu.OnMenuItemClickListener, ViewPager.OnPageChangeListener
{
	public Table T;
	public UIBase _UI;
	public Builder _PB;

	public int _ItemId;
	public HttpProvider _DB;

	public int _UserId;

	// 批量执行选中记录的删除/提交/撤销/还原/冲账
	public boolean DoBatch(final String actName, final ActionType act)
	{
		final List<Integer> drs = SelIds();
		if (drs == null || drs.size() == 0)
		{
			return ShowWarning("请选中要" + actName + "的纪录");
		}

		_UI.ShowQuestion(new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				try
				{
					DoBatch();
				}
                catch (Exception ex)
				{
					ShowWarning(ex);
				}
			}

			boolean DoBatch() throws Exception
			{
				final String ids = Func.JoinInt(drs);

				final List<String> exec = new ArrayList<String>();
				String filter = T.ViewFilter();
				exec.add(Func.Format("select id, ' {0}异常：' into v_id, v_act from {1} where id=g.id {2};", actName, T.RealTable, filter));
				if (act != ActionType.ImpAnti)
					exec.add(T.UpdateSQL());
				if (T.StatusLimit())
					exec.add(Func.Format("select {0} into v_status from {1} where id=g.id {2};", T.StatusColumnName(), T.RealTable, filter));
				if (T.HasIsDel())
					exec.add(Func.Format("select isdel into v_isdel from {0} where id=g.id {1};", T.RealTable, filter));

				switch (act)
				{
				case Delete:
					if (T.HasIsDel())
						exec.add(Func.Format("if v_isdel=1 then\r\ngeterr('已作废，不能{1}！');end if;", T.RealTable, actName));

					if (T.StatusLimit())
						exec.add(Func.Format("if v_status>={0} then\r\ngeterr('单据已提交，不能{1}！');end if;", T.SubmitValue(), actName));
					if (!Func.IsNullOrEmpty(T.Recycle))
						exec.add(T.Recycle + "(g.id);");
					exec.add(Func.Format(T.HasIsDel() ? "update {0} set isdel=1 where id=g.id;" : "delete from {0} where id=g.id;", T.RealTable));

					if (!T.HasIsDel() && T.IsMS())
					{
						exec.add(Func.Format("delete from {0}MS where DTid=g.id;", T.RealTable));
					}
					break;

				case Submit:
					if (T.HasIsDel())
						exec.add(Func.Format("if v_isdel=1 then\r\ngeterr('已作废，不能{1}！');end if;", T.RealTable, actName));

					if (T.StatusLimit())
						exec.add(Func.Format("if v_status!={0} then\r\ngeterr('状态为 {1} 才能{2}！');end if;", T.SubmitLast(), T.GetStatusName(T.SubmitLast()), actName));

					// 提交存储过程
					if (Func.IsNullOrEmpty(T.Submit))
						return ShowWarning("请先设置【" + actName + "】存储过程！");
					if (T.Submit.endsWith("()"))
						return ShowWarning("请打开单据后提交！");

					String submit = T.Submit;
					if (submit.endsWith(":2"))// 带入用户ID
					{
						exec.add(Func.Format("{0}(g.id, {1}, '');", submit.replace(":2", ""), _UserId));
					}
					else
					{
						exec.add(Func.Format("{0}(g.id, '');", submit));
					}
					break;

				case Unsubmit:
					if (T.StatusLimit())
						exec.add(Func.Format("if v_status!={0} then\r\ngeterr('状态为 {1} 才能{2}！');end if;", T.SubmitValue(), T.GetStatusName(T.SubmitValue()),
								actName));

					// 撤销存储过程
					if (Func.IsNullOrEmpty(T.Unsubmit))
						return ShowWarning("请先设置【" + actName + "】存储过程！");
					String Unsubmit = T.Unsubmit;
					if (Unsubmit.endsWith(":2"))// 带入用户ID
					{
						exec.add(Func.Format("{0}(g.id, {1}, '');", Unsubmit.replace(":2", ""), _UserId));
					}
					else
					{
						exec.add(Func.Format("{0}(g.id, '');", Unsubmit));
					}
					break;

				case Revert:
					exec.add(Func.Format("update {0} set isdel=0 where id=g.id;", T.RealTable));
					break;

				case ImpAnti:
					// 冲账存储过程
					if (Func.IsNullOrEmpty(T.Import))
						return ShowWarning("请先设置【" + actName + "】存储过程！");
					exec.add(T.Import + "(g.id, " + _UserId + ", '');");
					break;
				default:
					break;
				}

				String save = "";
				if (_PB != null)
					// 父表保存
					save = _PB.ExecSaved(0);

				boolean isDt = act == ActionType.Delete && T.IsMatrix() && T.RealTable.endsWith("DT") && (!T.HasIsDel()) && Func.IsNull(T.Recycle);
				final String sql = isDt ? Func.Format("declare \r\nv_sql clob;\r\nbegin\r\nv_sql :='delete from {0} where id in ('||:p1||')';\r\nexecute immediate v_sql;\r\n{1} --父表SAVE\r\n:r_out := '';\r\nend;", T.RealTable, save)

						: Func.Format(
								"declare \r\nv_ids clob;\r\nv_err clob;\r\nv_id number(10);\r\nv_doc nvarchar2(100);\r\nv_act nvarchar2(100);\r\nv_status number(10);\r\nv_isdel number(1);\r\nbegin\r\nv_ids := :p1;\r\nfor g in (select id from table(getsplit(v_ids))) loop\r\nBEGIN\r\n    savepoint a;\r\n    {0}\r\nEXCEPTION\r\n   WHEN OTHERS THEN\r\nrollback to a;\r\nv_err := v_err || v_doc || v_act || substr(SQLERRM,12,100) || chr(13) || chr(10);\r\nEND;\r\nend loop;\r\n{1} --父表SAVE\r\n:r_out := v_err;\r\nend;",
								Func.JoinX(exec), save);

				new UserWait(_UI, new UserWaitRunAync()
				{
					@Override
					public boolean execute() throws Exception
					{
						String msg = _DB.ExecuteScalarSql(sql, ids);
						if (Func.IsNull(msg))
							T.SmsTrig(act, ids);
						else
							Func.ThrowExp(msg);
						return true;
					}

					@Override
					public void success() throws Exception
					{
						DoSearch();
					}

					@Override
					public void failure()
					{
						DoSearch(); // 出错也刷新，因为部分成功部分失败
					}
				});

				return true;
			}

		}, "确定要 {0} 选中的 {1} 项？", actName, drs.size());
		return true;
	}

	static String _addLog;
	static String _addLog2;

	public static String AddLog()
	{
		if (_addLog == null)
		{
			final StringBuilder sql = new StringBuilder();
			sql.append("insert into syslog(id,cid,tableid,action,masterid,docid,source,createid) values(get_seq('syslog'),");
			sql.append(FormBase.CID);
			sql.append(",{0},'{1}',getdocno({0},v_id),v_id,'" + Func.IPHost().replace("'", "''") + "',");
			sql.append(FormBase.UserId);
			sql.append(");\r\n");
			_addLog = sql.toString();
		}
		return _addLog;
	}

	public static String AddLog2()
	{
		if (_addLog2 == null)
		{
			final StringBuilder sql = new StringBuilder();
			sql.append("insert into syslog(id,cid,tableid,action,masterid,source,createid) values(get_seq('syslog'),");
			sql.append(FormBase.CID);
			sql.append(",{0},'{1}',substr('{2}',1,200),'" + Func.IPHost().replace("'", "''") + "',");
			sql.append(FormBase.UserId);
			sql.append(")");
			_addLog2 = sql.toString();
		}
		return _addLog2;
	}

	// 作废
	void DoDelete(final String text)
	{
		_UI.ShowQuestion(new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				new UserWait(_UI, new UserWaitRunAync()
				{
					@Override
					public boolean execute() throws Exception
					{
						List<String> exec = new ArrayList<String>();
						exec.add("v_id := :p1;");

						exec.add(T.UpdateSQL());

						if (T.StatusLimit())
						{
							exec.add(Func.Format("select {0} into v_status from {1} where id=v_id;", T.StatusColumnName(), T.RealTable));
							exec.add(Func.Format("if v_status>={0} then\r\ngeterr('单据已提交，不能作废！');end if;", T.SubmitValue()));
						}

						if (!Func.IsNullOrEmpty(T.Recycle))
							exec.add(T.Recycle + "(v_id);");

						exec.add(Func.Format(T.HasIsDel() ? "update {0} set isdel=1 where id=v_id;" : "delete from {0} where id=v_id;", T.RealTable));

						if (!T.HasIsDel() && T.IsMS())
							exec.add(Func.Format("delete from {0}MS where dtid=v_id;", T.RealTable));

						if (T.HasIsDel() && T.HasFlow())
							exec.add(Func.Format("flowrun_recycle({0},v_id,1);", T.ID));

						if (_PB != null)
							// 父表保存
							exec.add(_PB.ExecSaved(0));

						if (!T.TableName.endsWith("LOG"))
						{
							exec.add(Func.Format(AddLog(), T.ID, text));
						}

						String sql = Func.Format("DECLARE\r\n{0}\r\nBEGIN\r\n{1}\r\nEND;", "v_id number(10);v_status number(10);", Func.JoinX(exec));

						_DB.ExecuteNonQueryStr(sql, _ItemId);
						return true;
					}

					@Override
					public void failure()
					{
					}

					@Override
					public void success() throws Exception
					{
						UIClose(); // 删除后退出界面
					}
				});

			}
		}, "确定要{0}吗？", text);
	}

	// 作废还原
	void DoRevert()
	{
		_UI.ShowQuestion(new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				new UserWait(_UI, new UserWaitRunAync()
				{
					@Override
					public boolean execute() throws Exception
					{
						String sql = "v_id := :p1;\r\n" + T.UpdateSQL();
						sql += "update {0} set isdel=0 where id=v_id;";
						sql += Func.Format(AddLog(), T.ID, "还原"); // 记录日志
						sql = Func.Format("DECLARE\r\n{0}\r\nBEGIN\r\n{1}\r\nEND;", "v_id number(10);", Func.Format(sql, T.RealTable));

						_DB.ExecuteNonQueryStr(sql, _ItemId);
						return true;
					}

					@Override
					public void failure()
					{
					}

					@Override
					public void success() throws Exception
					{
						((DataEdit) _UI).DoRefresh();
					}
				});

			}
		}, "确定要还原吗？");
	}

	// 冲账
	public void DoImpAnti()
	{
		_UI.ShowQuestion(new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				try
				{
					DoWhile(T.Import + "(v_id, " + _UserId + ",v_emit);", new Delegate()
					{
						@Override
						public void Do() throws Exception
						{
							UIClose();
						}
					});
				}
                catch (Exception e)
				{
					_UI.ShowWarning(e);
				}
			}
		}, "确定要冲账吗？");
	}

	/**
	 * 执行动作(有错误码)
	 * 
	 * @param proc
	 *            存储过程，返回错误
	 * @throws Exception
	 */
	public void DoWhile(String proc) throws Exception
	{
		DoWhile(Func.Format("declare\r\n" + "v_emit  varchar2(255);\r\n" + "v_err   varchar2(512);\r\n" + "v_id    number(10);\r\n" + "begin\r\n" + "v_id := :p1;\r\n" + "v_emit := :p2;\r\n" + "begin\r\n" + "    savepoint a;\r\n"
				+ "    {0}      \r\n" + "EXCEPTION\r\n" + "    WHEN OTHERS THEN\r\n" + "    rollback to a;\r\n" + "    v_err := SQLERRM || substr(SQLCODE,-3);\r\n" + "end;\r\n"
				+ ":r_out := v_err;\r\n" + "end;", proc), "");
	}

	/**
	 * 执行动作(有错误码)
	 * 
	 * @param proc
	 *            存储过程，返回错误
	 * @param Success
	 *            成功回调
	 * @throws Exception
	 */
	public void DoWhile(String proc, final Delegate Success) throws Exception
	{
		DoWhile(Func.Format("declare\r\n" + "v_emit  varchar2(255);\r\n" + "v_err   varchar2(512);\r\n" + "v_id    number(10);\r\n" + "begin\r\n" + "v_id := :p1;\r\n" + "v_emit := :p2;\r\n" + "begin\r\n" + "    savepoint a;\r\n"
				+ "    {0}      \r\n" + "EXCEPTION\r\n" + "    WHEN OTHERS THEN\r\n" + "    rollback to a;\r\n" + "    v_err := SQLERRM || substr(SQLCODE,-3);\r\n" + "end;\r\n"
				+ ":r_out := v_err;\r\n" + "end;", proc), "", "", Success);
	}

	/**
	 * 执行动作(有错误码)
	 * 
	 * @param sql
	 *            存储过程，返回错误
	 * @param p3
	 *            存储过程第三个参数
	 * @throws Exception
	 */
	public void DoWhile(String sql, String p3) throws Exception
	{
		DoWhile(sql, p3, "");
	}

	/**
	 * 执行动作(有错误码)
	 * 
	 * @param sql
	 *            存储过程，返回错误
	 * @param emit
	 *            已确认的错误码
	 * @throws Exception
	 */
	public void DoWhile(String sql, String p3, String emit) throws Exception
	{
		DoWhile(sql, p3, emit, null);
	}

	/**
	 * 执行动作(有错误码)
	 * 
	 * @param sql
	 *            存储过程，返回错误
	 * @param emit
	 *            已确认的错误码
	 * @param Success
	 *            成功回调
	 * @throws Exception
	 */
	public void DoWhile(String sql, String p3, String emit, final Delegate Success) throws Exception
	{
		DoWhile(sql, p3, emit, Success, null);
	}

	/**
	 * 执行动作(有错误码)
	 * 
	 * @param sql
	 *            存储过程，返回错误
	 * @param emit
	 *            已确认的错误码
	 * @param Success
	 *            成功回调
	 * @param Failure
	 *            失败回调
	 * @throws Exception
	 */
	public void DoWhile(final String sql, final String p3, final String emit, final Delegate Success, final Delegate Failure) throws Exception
	{
		new UserWait(_UI, new UserWaitRunAync()
		{
			String rst = "";

			@Override
			public boolean execute() throws Exception
			{
				if (Func.IsNullOrEmpty(p3))
					rst = _DB.ExecuteScalarSql(sql, _ItemId, emit);
				else
					rst = _DB.ExecuteScalarSql(sql, _ItemId, emit, p3);
				return true;
			}

			@Override
			public void success() throws Exception
			{
				if (Func.IsNull(rst))
				{
					if (Success != null)
						Success.Do();
				}
				else if (rst.length() >= 3)
				{
					final String code = rst.substring(rst.length() - 3);
					String errm = rst.substring(0, rst.length() - 3);
					if (errm.startsWith("ORA-20"))
						errm = errm.substring(10).trim();
					if (!code.equals("000"))
					{
						_UI.ShowQuestion(new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								try
								{
									DoWhile(sql, p3, (emit + code + ","), Success, Failure);
								}
                                catch (Exception ex)
								{
									_UI.ShowWarning(ex);
								}
							}
						}, errm);
					}
					else
						Func.ThrowExp(errm);
				}
				else
					Func.ThrowExp(rst);
			}

			@Override
			public void failure() throws Exception
			{
				if (Failure != null)
					Failure.Do();
			};
		});
	}

	// 撤销提交
	void DoUnsumbit(final String text)
	{
		_UI.ShowQuestion(new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				try
				{
					if (Func.IsNullOrEmpty(T.Unsubmit))
						Func.ThrowExp("请先设置【" + text + "】存储过程！");
					String sql = T.UpdateSQL();

					String unsubmit = T.Unsubmit;
					if (unsubmit.endsWith(":2"))// 带入用户ID
						sql += Func.Format("{0}(v_id, {1}, v_emit);\r\n", unsubmit.replace(":2", ""), _UserId);
					else
						sql += Func.Format("{0}(v_id, v_emit);\r\n", unsubmit);
					
					sql += Func.Format(AddLog(), T.ID, text); // 记录日志

					DoWhile(sql, new Delegate()
					{
						@Override
						public void Do() throws Exception
						{
							((DataEdit) _UI).DoRefresh();
						}
					});
				}
                catch (Exception ex)
				{
					_UI.ShowWarning(ex);
				}
			}
		}, "确认要{0}吗？", text);
	}
}
